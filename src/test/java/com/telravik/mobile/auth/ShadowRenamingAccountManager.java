/*
 * Adds renameAccount to Robolectric's AccountManager shadow by removing the account and adding one
 * with the new name and the same type, then copying the old account's user data across.
 */
package com.telravik.mobile.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's AccountManager has no renameAccount; a device renames the account and keeps its
 * user data, as this does (registered in robolectric.properties).
 */
@Implements(AccountManager.class)
public class ShadowRenamingAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Account> renameAccount(Account account, String newName,
            AccountManagerCallback<Account> callback, Handler handler) {
        // The user data sits in a private field of ShadowAccountManager, so it is read by
        // reflection; an account with no entry yields an empty map.
        Map<Account, Map<String, String>> userData = ReflectionHelpers.getField(this, "userData");
        // A copy is taken before the removal below, so the data survives whatever the removal
        // clears.
        Map<String, String> data = new HashMap<>(userData.getOrDefault(account, new HashMap<>()));
        Account renamed = new Account(newName, account.type);
        removeAccountExplicitly(account);
        addAccountExplicitly(renamed, null, null);
        data.forEach((key, value) -> setUserData(renamed, key, value));
        // No future comes back and the callback and handler are never used, so a caller only sees
        // the rename in the accounts themselves.
        return null;
    }
}
