// Stand-in for the host's com.inet.oauth.connection.api.token.OauthAccessTokenManager: the sign-in that hands out access tokens.
package com.inet.oauth.connection.api.token;

import java.util.function.Consumer;

import com.inet.standin.SignIn;

/**
 * Hands out OAuth access tokens through the sign-in stand-in {@link SignIn}; no redirect of a sign-in flow is configured.
 */
public final class OauthAccessTokenManager {

    private OauthAccessTokenManager() {
    }

    /**
     * @return the ids of the providers that the sign-in holds accounts for
     */
    public static Iterable<String> getConfiguredProviderIDs() {
        return SignIn.providers();
    }

    /**
     * @return the redirect URL of the sign-in flow
     * @throws IllegalStateException always, as no sign-in flow is configured
     */
    public static String getRedirectUrl() {
        throw new IllegalStateException( "No OAuth provider configured" );
    }

    /**
     * @param providerId the provider, e.g. "google"
     * @param refreshToken the refresh token
     * @param newRefreshToken receives a rotated refresh token
     * @return the bearer token the sign-in hands out for the refresh token
     * @throws IllegalStateException if the refresh token is refused
     */
    public static String getAccessToken( String providerId, String refreshToken, Consumer<String> newRefreshToken ) {
        return SignIn.accessToken( providerId, refreshToken );
    }
}
