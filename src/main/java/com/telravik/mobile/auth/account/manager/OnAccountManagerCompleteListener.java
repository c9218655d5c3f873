/*
 * Callback for an account-manager operation, receiving either the resulting BlzAccount or a
 * BlzMobileAuthError.
 */
package com.telravik.mobile.auth.account.manager;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

public interface OnAccountManagerCompleteListener {
    void onAccountManagerComplete(BlzAccount blzAccount);

    void onError(BlzMobileAuthError error);

}
