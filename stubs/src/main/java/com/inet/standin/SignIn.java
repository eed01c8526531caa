// Replaces an outside server: the OAuth sign-in service that hands out bearer tokens for the refresh tokens of the replacement servers' accounts.
package com.inet.standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The accounts of the replacement servers, each with a refresh token, and the bearer token handed out for it.
 */
public final class SignIn {

    /** "provider refreshToken" to the bearer token handed out for it. */
    private static final Map<String, String> TOKENS   = new ConcurrentHashMap<>();

    /** Bearer token to "provider account". */
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();

    private SignIn() {
    }

    /**
     * Adds an account of a replacement server.
     * @param provider the OAuth provider, e.g. "google"
     * @param refreshToken the account's refresh token
     * @param account the account, e.g. its email
     * @param token the bearer token to hand out for the refresh token
     */
    static void addAccount( String provider, String refreshToken, String account, String token ) {
        TOKENS.put( provider + ' ' + refreshToken, token );
        ACCOUNTS.put( token, provider + ' ' + account );
    }

    /**
     * @return the OAuth providers that accounts are held for
     */
    public static Set<String> providers() {
        return TOKENS.keySet().stream().map( key -> key.substring( 0, key.indexOf( ' ' ) ) ).collect( Collectors.toSet() );
    }

    /**
     * @param provider the OAuth provider
     * @param refreshToken a refresh token
     * @return the bearer token for it
     * @throws IllegalStateException if the refresh token is not one of the provider's
     */
    public static String accessToken( String provider, String refreshToken ) {
        String token = TOKENS.get( provider + ' ' + refreshToken );
        if( token == null ) {
            throw new IllegalStateException( "invalid_grant: the refresh token was refused by " + provider );
        }
        return token;
    }

    /**
     * @param provider the OAuth provider
     * @param authorization the Authorization header of a request, or null
     * @return the account its bearer token was handed out for, or null
     */
    static String account( String provider, String authorization ) {
        String account = authorization == null || !authorization.startsWith( "Bearer " ) ? null : ACCOUNTS.get( authorization.substring( 7 ) );
        return account != null && account.startsWith( provider + ' ' ) ? account.substring( provider.length() + 1 ) : null;
    }
}
