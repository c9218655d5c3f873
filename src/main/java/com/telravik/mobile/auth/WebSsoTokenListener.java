package com.telravik.mobile.auth;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

/**
 * Web SSO token listener.
 */
public interface WebSsoTokenListener
{
    /**
     * Invoked when a web SSO token has been retrieved.
     *
     * @param token A web SSO token.
     */
    void onWebSsoToken(
            String token
    );

    /**
     * Invoked if there was an issue retrieving a web SSO token.
     *
     * @param error An error object containing extended error reasons.
     */
    void onError(
            BlzMobileAuthError error
    );
}
