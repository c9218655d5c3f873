package com.telravik.mobile.auth;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

/**
 * Web SSO url listener.
 */
public interface WebSsoUrlListener {

    /**
     * Invoked when the web SSO url had been created.
     *
     * @param url String representing the Web SSO url for the User to visit.
     */
    void onWebSsoUrlReady(
            String url
    );

    /**
     * Invoked when there was an error creating the Web SSO url.
     *
     * @param error An error object containing extended error reasons.
     */
    void onError(
            BlzMobileAuthError error
    );
}
