// Stand-in for the host's com.inet.oauth.connection.api.token.OauthAccessTokenManager: no OAuth provider is configured yet.
package com.inet.oauth.connection.api.token;

import java.util.List;
import java.util.function.Consumer;

/**
 * Hands out OAuth access tokens. The stand-in has no provider configured, so it gives none.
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
     * @throws IllegalStateException always: no token, as no provider is configured
     */
    public static String getAccessToken( String providerId, String refreshToken, Consumer<String> newRefreshToken ) {
        throw new IllegalStateException( "No token: OAuth provider " + providerId + " is not configured" );
    }
}
