package com.telravik.mobile.auth;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

/**
 * Listener to indicate when the initial authentication account has been set.
 */
public interface OnAuthenticatedAccountSetListener {

    /**
     * Invoked when the SDK had set the initial authenticated account.
     *
     * @param account Account that has been authenticated.
     */
    void onAuthenticatedAccountSet(
            BlzAccount account
    );

    /**
     * Invoked when the SDK has removed the initial authenticated account.
     */
    void onAuthenticatedAccountRemoved();

    /**
     * Invoked if there was an error during the initial authentication step.
     *
     * @param error The error object containing more information about what occurred.
     */
    void onError(
            BlzMobileAuthError error
    );
}
