// Stand-in for the host's com.inet.oauth.connection.api.token.OauthAccessTokenManager: the sign-in that hands out access tokens.
package com.inet.oauth.connection.api.token;

import java.util.List;
import java.util.function.Consumer;

import com.inet.standin.GraphServer;

/**
 * Hands out OAuth access tokens: for "office365" through the sign-in of the Graph replacement (GraphServer).
 */
public final class OauthAccessTokenManager {

    private OauthAccessTokenManager() {
    }

    /**
     * @return the ids of the configured providers (none)
     */
    public static Iterable<String> getConfiguredProviderIDs() {
        return List.of();
    }

    /**
     * @return the redirect URL of the sign-in flow
     * @throws IllegalStateException always, as no provider is configured
     */
    public static String getRedirectUrl() {
        throw new IllegalStateException( "No OAuth provider configured" );
    }

    /**
     * @param providerId the provider, e.g. "google"
     * @param refreshToken the refresh token
     * @param newRefreshToken receives a rotated refresh token
     * @return an access token
     * @throws IllegalStateException for a refresh token the sign-in does not know, and for providers other than "office365"
     */
    public static String getAccessToken( String providerId, String refreshToken, Consumer<String> newRefreshToken ) {
        if( "office365".equals( providerId ) ) {
            return GraphServer.accessToken( refreshToken );
        }
        throw new IllegalStateException( "No token: OAuth provider " + providerId + " is not configured" );
    }
}
