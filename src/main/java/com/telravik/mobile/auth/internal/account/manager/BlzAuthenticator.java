/*
 * Android account authenticator whose entry points each begin with checkBinderPermission, which
 * throws SecurityException when neither the caller nor this app holds ACCOUNT_MANAGER. Adding an
 * account and confirming credentials return null after the check, account removal is always
 * allowed, and the remaining operations throw UnsupportedOperationException. It is created and
 * bound by BlzAuthenticatorService.
 */
package com.telravik.mobile.auth.internal.account.manager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;

public class BlzAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;

    BlzAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        checkBinderPermission();
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        checkBinderPermission();
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        checkBinderPermission();
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        checkBinderPermission();
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        checkBinderPermission();
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        checkBinderPermission();
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        checkBinderPermission();
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        checkBinderPermission();
        Bundle result = new Bundle();
        // Setting the boolean result to true lets AccountManager remove any account handled by
        // this authenticator.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    private void checkBinderPermission() {
        // The uid is used only in the exception message.
        final int uid = Binder.getCallingUid();
        // checkCallingOrSelfPermission also passes when this app itself holds the permission, even
        // if the IPC caller does not.
        if (mContext.checkCallingOrSelfPermission("android.permission.ACCOUNT_MANAGER") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("caller uid " + uid + " lacks "
                    + "android.permission.ACCOUNT_MANAGER");
        }
    }
}
