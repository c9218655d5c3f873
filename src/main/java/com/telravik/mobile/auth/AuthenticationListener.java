package com.telravik.mobile.auth;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

/**
 * Authentication listener.
 */
public interface AuthenticationListener
{
    /**
     * Invoked when there is an authentication flow error. Check {@link BlzMobileAuthError} for details.
     *
     * @param error An authentication error object.
     */
    void onError(
            BlzMobileAuthError error
    );

    /**
     * Invoked when end user completes authentication flow.
     *
     * @param blzAccount Authenticated account.
     */
    void onAuthenticated(
            BlzAccount blzAccount
    );
}
