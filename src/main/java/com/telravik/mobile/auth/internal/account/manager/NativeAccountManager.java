/*
 * Wraps the platform AccountManager so that every account call runs behind one guard:
 * testSecurityException runs first, then the real call. Any SecurityException is logged with the
 * method name, package name and version name, and is turned into a fallback value instead of being
 * thrown. The fallback is an empty array, null, false, nothing for setUserData, or a future that
 * is already done and yields null. The package-private constructor sets a flag that sends every
 * call down that fallback path.
 */
package com.telravik.mobile.auth.internal.account.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.UserAgentFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

class NativeAccountManager {

    public static final String TAG = NativeAccountManager.class.getSimpleName();

    /**
     * Read once from the context in the constructor and used only to fill the log line when a call
     * fails.
     */
    private String packageName;
    private String versionName;
    private AccountManager accountManager;

    /**
     * Filled with the method name, package name and version name, in that order, so each failure
     * logs one line such as method=getAccountsByType followed by the two app fields.
     */
    private final String errorFormat = "method=%s;packageName=%s;versionName=%s\n";

    public NativeAccountManager(Context context) {
        packageName = context.getPackageName();
        versionName = UserAgentFactory.getClientVersionName(context);
        accountManager = AccountManager.get(context);
    }

    /**
     * False for the public constructor. When true, each public method throws and catches its own
     * SecurityException before touching AccountManager, which exercises the fallback branches
     * without a real permission error.
     */
    private boolean shouldThrowTestException = false;

    NativeAccountManager(Context context, boolean shouldThrowTestException) {
        this(context);
        this.shouldThrowTestException = shouldThrowTestException;
    }

    public Account[] getAccountsByType(String accountType) {
        try {
            testSecurityException();
            return accountManager.getAccountsByType(accountType);
        } catch (SecurityException e) {
            Logger.error(TAG, e, errorFormat, "getAccountsByType", packageName, versionName);
            // A zero-length array rather than null, so callers can loop over the result without a
            // null check.
            return new Account[0];
        }
    }

    public String getUserData(Account account, String id) {
        try {
            testSecurityException();
            return accountManager.getUserData(account, id);
        } catch (SecurityException e) {
            Logger.error(TAG, e, errorFormat, "getUserData", packageName, versionName);
            return null;
        }
    }

    public void setUserData(Account account, String id, String value) {
        try {
            testSecurityException();
            accountManager.setUserData(account, id, value);
        } catch (SecurityException e) {
            // The failure is only logged, so the caller gets no signal that the value was not
            // stored.
            Logger.error(TAG, e, errorFormat, "setUserData", packageName, versionName);
        }
    }

    public boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        try {
            testSecurityException();
            return accountManager.addAccountExplicitly(account, password, extras);
        } catch (SecurityException e) {
            Logger.error(TAG, e, errorFormat, "addAccountExplicitly", packageName, versionName);
            // False is also what AccountManager returns when it does not add the account, so
            // callers cannot tell a permission failure from a refused add.
            return false;
        }
    }

    public AccountManagerFuture<Account> renameAccount(Account account, String newName, AccountManagerCallback<Account> callback, Handler handler) {
        try {
            testSecurityException();
            return accountManager.renameAccount(account, newName, callback, handler);
        } catch (SecurityException e) {
            Logger.error(TAG, e, errorFormat, "renameAccount", packageName, versionName);
            // The callback and handler are not used on this path, here and in both removeAccount
            // methods. The caller learns of the failure only by reading the future, which reports
            // done and yields null.
            return EmptyAccountManagerFuture.create();
        }
    }

    public AccountManagerFuture<Bundle> removeAccount(Account account, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        try {
            testSecurityException();
            return accountManager.removeAccount(account, activity, callback, handler);
        } catch (SecurityException e) {
            Logger.error(TAG, e, errorFormat, "removeAccount", packageName, versionName);
            return EmptyAccountManagerFuture.create();
        }
    }

    public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
        try {
            testSecurityException();
            return accountManager.removeAccount(account, callback, handler);
        } catch (SecurityException e) {
            Logger.error(TAG, e, errorFormat, "removeAccount", packageName, versionName);
            return EmptyAccountManagerFuture.create();
        }
    }

    /**
     * Throws only when the test flag is set and otherwise returns at once, so in normal use the
     * catch blocks see only errors raised by AccountManager itself.
     */
    private void testSecurityException() throws SecurityException {
        if (shouldThrowTestException) {
            throw new SecurityException("testing security exception");
        }
    }

    private static class EmptyAccountManagerFuture {

        /**
         * The returned future is already done and refuses cancellation. Both getResult forms
         * return null without waiting or throwing, so a caller that blocks on it returns at once.
         */
        public static <T> AccountManagerFuture<T> create() {
            return new AccountManagerFuture<T>() {

                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return true;
                }

                @Override
                public T getResult() throws OperationCanceledException, IOException, AuthenticatorException {
                    return null;
                }

                @Override
                public T getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
                    return null;
                }
            };
        }
    }
}
