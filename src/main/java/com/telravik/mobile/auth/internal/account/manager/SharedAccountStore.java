/*
 * Declares the account store's operations: lookups by id, lists of soft, all or last-used
 * accounts, clearing a guest id by value or by account id, removal with a completion listener, and
 * an insert-or-update that takes a time source and a device-sharing flag.
 */
package com.telravik.mobile.auth.internal.account.manager;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountRemovedListener;
import com.telravik.mobile.auth.internal.utils.TimeSource;

import java.util.List;

public interface SharedAccountStore {

    BlzAccount getBlzAccountById(String id);

    List<BlzAccount> getSoftAccounts();

    List<BlzAccount> getAllBlzAccounts();

    BlzAccount getLastUsedBlzAccount();

    boolean hasAccount(String accountId);

    void invalidateBnetGuestId(String bnetGuestId);

    void invalidateBnetGuestIdByAccountId(String accountId);

    void removeAccountById(String accountId, OnAccountRemovedListener listener);

    BlzAccount upsertSharedBlzAccount(BlzAccount account, TimeSource timeSource, boolean isDeviceSharingEnabled);
}
