package com.telravik.mobile.auth.account;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

/**
 * Listener to indicate whether account import succeed or failed.
 */
public interface OnImportCompleteListener
{
    /**
     * Invoked when account import succeed.
     *
     * @param account Imported account.
     */
    void onImportComplete(BlzAccount account);

    /**
     * Invoked when account import failed.
     *
     * @param error Error.
     */
    void onError(BlzMobileAuthError error);
}
