/*
 * Implements LocalAccountStore by delegating every operation to SharedPrefsUtils with the
 * application context. Only one local account is stored at a time, and reads return it only when
 * its environment matches the one asked for. It also handles the older id-only record and the
 * schema version.
 */
package com.telravik.mobile.auth.internal.account.manager;

import android.content.Context;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.internal.utils.SharedPrefsUtils;

public class BlzLocalAccountStore implements LocalAccountStore {
    private Context context;

    public BlzLocalAccountStore(Context context) {
        // Keeping the application context avoids holding on to an Activity or other short-lived
        // context.
        this.context = context.getApplicationContext();
    }

    @Override
    public void invalidateBnetGuestId(String bnetGuestId) {
        SharedPrefsUtils.invalidateBnetGuestId(context, bnetGuestId);
    }

    @Override
    public void invalidateBnetGuestIdByAccountId(String accountId) {
        SharedPrefsUtils.invalidateBnetGuestIdByAccountId(context, accountId);
    }

    @Override
    public void setLocalAccount(BlzAccount blzAccount) {
        SharedPrefsUtils.setLocalAccount(context, blzAccount);
    }

    @Override
    public void upsertLocalBlzAccount(BlzAccount blzAccount) {
        SharedPrefsUtils.upsertLocalAccount(context, blzAccount);
    }

    @Override
    public BlzAccount getLocalBlzAccount(EnvironmentType environmentType) {
        BlzAccount blzAccount = SharedPrefsUtils.getLocalAccount(context);
        if (blzAccount == null)
            return null;
        // An account saved for one environment reads as null when another is requested, although
        // it stays stored.
        return blzAccount.getEnvironmentType().equals(environmentType) ? blzAccount : null;
    }

    @Override
    public void removeLocalBlzAccount() {
        SharedPrefsUtils.removeLocalAccount(context);
    }

    @Override
    public String getDeprecatedLocalAccountId() {
        return SharedPrefsUtils.getDeprecatedLocalAccountId(context);
    }

    @Override
    public void removeDeprecatedLocalAccountId() {
        SharedPrefsUtils.removeDeprecatedLocalAccountId(context);
    }

    /**
     * Not part of LocalAccountStore, so callers need this concrete type to set the schema version.
     */
    public void setSchemaVersion(int version) {
        SharedPrefsUtils.setSchemaVersion(context, version);
    }
}
