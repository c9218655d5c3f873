/*
 * Callback reporting, as a single boolean, whether an account removal deleted the account.
 */
package com.telravik.mobile.auth.account.manager;

public interface OnAccountRemovedListener {
    void onAccountRemovedResult(boolean wasAccountDeleted);
}
