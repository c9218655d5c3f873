/*
 * Stores and reads shared accounts as user data on Android system accounts of the one account type
 * given at construction, converting between those system accounts and BlzAccount objects. Writes
 * go through upsertSharedBlzAccount, which finds the system account by its stored account ID or
 * creates it, writes each field in updateSharedAccountData, and then reads the record back. Every
 * method that returns a BlzAccount builds it through transmuteSystemAccountToBlzAccount, which
 * first runs schema migrations and may fill in a missing environment type, so reads can also write
 * user data. getBlzAccountById, getAllBlzAccounts and getSoftAccounts keep only accounts whose
 * stored environment type equals the one in the MobileAuthConfig. Each call creates its own
 * NativeAccountManager, so the three fields set in the constructor are the only state the calls
 * share.
 */
package com.telravik.mobile.auth.internal.account.manager;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.telravik.mobile.auth.MobileAuthConfig;
import com.telravik.mobile.auth.R;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountRemovedListener;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.internal.constants.AuthConstants;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.TimeSource;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class responsible for interfacing with the NativeAccountManager for Shared Blizzard Accounts.
 * Account data is stored as user data on system accounts of the configured account type.
 */

public class BlzSharedAccountStore implements SharedAccountStore {
    public static final String TAG = BlzSharedAccountStore.class.getSimpleName();

    /**
     * Passed as the password when a system account is created; the account fields themselves are
     * kept in user data, not in the password.
     */
    private static final String PSWD_PLACEHOLDER = "com.telravik.mobile.auth.PASSWORD_PLACEHOLDER";

    /**
     * Holds the application context taken in the constructor, so the store never keeps a
     * shorter-lived caller context alive.
     */
    private Context context;
    private MobileAuthConfig config;
    /**
     * Every lookup and listing filters system accounts by this type, so accounts of other types
     * are never seen or changed.
     */
    private String accountType;

    public BlzSharedAccountStore(Context context, MobileAuthConfig config, String accountType) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.accountType = accountType;
    }

    /**
     * Marks the Bnet Guest Id associated with a shared system account as invalid.
     *
     * @param bnetGuestId Bnet Guest Id of the account to invalidate.
     */
    @Override
    public void invalidateBnetGuestId(String bnetGuestId) {
        // The lookup matches the stored guest ID only and does not check the invalid flag, so
        // invalidating the same ID twice finds the same account again.
        NativeAccountManager accountManager = new NativeAccountManager(context);
        Account account = getSystemAccountByGuestId(accountManager, bnetGuestId);

        if (account != null) {
            // Only the flag is written and the guest ID itself stays stored.
            // transmuteSystemAccountToBlzAccount later reads the flag back with
            // Boolean.parseBoolean, so "true" maps to true and an absent value maps to false.
            accountManager.setUserData(account, "com.telravik.mobile.auth.KEY_IS_BNET_GUEST_ID_INVALID", Boolean.TRUE.toString());
        } else {
            Logger.warn(TAG, "Unable to invalidate Bnet Guest ID for account - Account with Guest ID " + bnetGuestId + " Not Found");
        }
    }

    @Override
    public void invalidateBnetGuestIdByAccountId(String blzAccountId) {
        // Same as invalidateBnetGuestId, except the system account is found by its stored account
        // ID; a null or empty ID finds nothing and only logs a warning.
        NativeAccountManager accountManager = new NativeAccountManager(context);
        Account account = getSystemAccountById(accountManager, blzAccountId);

        if (account != null) {
            accountManager.setUserData(account, "com.telravik.mobile.auth.KEY_IS_BNET_GUEST_ID_INVALID", Boolean.TRUE.toString());
        } else {
            Logger.warn(TAG, "Unable to invalidate Bnet Guest ID for account - Account ID " + blzAccountId + " Not Found");
        }
    }

    @Override
    public BlzAccount upsertSharedBlzAccount(BlzAccount blzAccount, TimeSource timeSource,
                                             boolean updateLoginTime) {
        NativeAccountManager accountManager = new NativeAccountManager(context);
        // The lookup is by stored account ID rather than by system account name, so an account
        // whose display name changed is still found and renamed instead of duplicated.
        Account account = getSystemAccountById(accountManager, blzAccount.getAccountId());
        // Prefers the display name, then the battle tag, then the temporary name. For example, an
        // empty display name and a battle tag of "Foo#1" gives "Foo#1", and if both are empty the
        // result is the default-name resource followed by " (<accountId>)".
        String accountName = resolveSystemAccountName(blzAccount);

        if (account == null) {
            Logger.verbose(TAG, "[upsertSharedBlzAccount] Account does not exist, addAccountExplicitly");
            account = new Account(accountName, accountType);
            // The account is created with no user data. Its fields, including the account ID that
            // later lookups depend on, are written by the fall-through call to
            // updateSharedAccountData at the end of the method.
            accountManager.addAccountExplicitly(account, PSWD_PLACEHOLDER, null);
        } else if (accountNameChanged(account, accountName)) {
            Logger.verbose(TAG, "[upsertSharedBlzAccount] Account exists and the name has changed, renaming account");

            // Write the data before renaming the account.
            blzAccount = updateSharedAccountData(accountManager, account, timeSource, blzAccount, updateLoginTime);

            // Never rename the account to the temporary default account name.
            if (!getTempAccountName(blzAccount).equals(accountName)) {
                // The existing account handle still carries its old name, which is why the data is
                // written above before this call. The rename is started with no callback, so the
                // method does not wait for it to finish.
                accountManager.renameAccount(account, accountName, null, null);
            }

            // Returns early because the data has already been written for this branch; falling
            // through would write every field and the timestamps a second time.
            return blzAccount;
        } else {
            Logger.verbose(TAG, "[upsertSharedBlzAccount] Account exists and the name didn't change, no-op");
        }

        // Reached both for a newly created account and for an existing account whose name did not
        // change. The returned object is read back from storage, not the caller's instance.
        return updateSharedAccountData(accountManager, account, timeSource, blzAccount, updateLoginTime);
    }

    /**
     * Retrieves the account with the specified accountId from the shared BlzAccount store.
     * Uses the configured environment to filter the lookup, and runs schema migrations
     * on the stored account before reading it.
     *
     * @param blzAccountId BnetAccountId of the requested shared BlzAccount.
     * @return The requested BlzAccount, or null if not found.
     */
    @Override
    public BlzAccount getBlzAccountById(String blzAccountId) {
        // A null or empty ID yields a null account. accountMatchesConfiguredEnvironmentType
        // returns false for null, so this method then returns null without touching storage.
        NativeAccountManager accountManager = new NativeAccountManager(context);
        Account account = getSystemAccountById(accountManager, blzAccountId);

        // The environment check can itself write the ENVIRONMENT_TYPE user data when it is
        // missing. An account stored under another environment is reported as not found.
        if (accountMatchesConfiguredEnvironmentType(accountManager, account)) {
            return transmuteSystemAccountToBlzAccount(accountManager, account);
        }

        return null;
    }

    /**
     * Gets the most recently used blz account.
     *
     * @return lastUsedBlzAccount
     */
    @Override
    public BlzAccount getLastUsedBlzAccount() {
        NativeAccountManager accountManager = new NativeAccountManager(context);
        // Unlike getBlzAccountById, no environment check is applied here, so the most recent
        // account of any environment can be returned.
        Account lastUsedAccount = getLastUsedAccount(accountManager);
        // Returns null when no system account of the type exists, because getLastUsedAccount then
        // yields null.
        return transmuteSystemAccountToBlzAccount(accountManager, lastUsedAccount);
    }

    /**
     * Gets a list of all soft accounts on the device.
     *
     * @return A List of BlzAccounts
     */
    @Override
    public List<BlzAccount> getSoftAccounts() {
        List<BlzAccount> softAccounts = new ArrayList<>();
        // Builds on getAllBlzAccounts, so soft accounts from other environments are already
        // filtered out before isSoftAccount is checked.
        for (BlzAccount account : this.getAllBlzAccounts()) {
            if (account.isSoftAccount()) {
                softAccounts.add(account);
            }
        }

        return softAccounts;
    }

    @Override
    public void removeAccountById(String accountId, OnAccountRemovedListener listener) {
        NativeAccountManager accountManager = new NativeAccountManager(context);
        Account account = getSystemAccountById(accountManager, accountId);

        if (account != null) {
            // Devices above LOLLIPOP (API level 22 and up) use the newer removeAccount overload,
            // whose result arrives as a Bundle. Older devices use the overload whose result is a
            // Boolean.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                AccountManagerCallback<Bundle> callback =
                        listener != null ? createBundleAccountManagerCallback(listener) : null;

                // Passes a null activity and a null handler. With no listener the callback is
                // null, and the outcome is not observed.
                accountManager.removeAccount(account,null,callback,null);
            }
            // This API call is marked as deprecated, but we still need to support it for older Android devices.
            else {
                AccountManagerCallback<Boolean> callback =
                        listener != null ? createBooleanAccountManagerCallback(listener) : null;

                // Reached only on LOLLIPOP and below, where the Boolean-result overload is the one
                // used.
                accountManager.removeAccount(account, callback, null);
            }
        } else {
            // The listener will need to be notified here as the AccountManagerCallback will not be called OR if there is
            // no callback supplied.
            if (listener != null) {
                // Called synchronously on the caller's thread, unlike the success path, which
                // reports later on the main thread.
                listener.onAccountRemovedResult(false);
            }

            Logger.warn(TAG, "Unable to delete account " + accountId + ": Account not found.");
        }
    }

    @Override
    public List<BlzAccount> getAllBlzAccounts() {
        NativeAccountManager accountManager = new NativeAccountManager(context);
        List<BlzAccount> allBlzAccounts = new ArrayList<>();

        // Each kept account goes through transmuteSystemAccountToBlzAccount, so listing can run
        // schema migrations and write user data on every matching account.
        for (Account account : accountManager.getAccountsByType(accountType)) {
            if (accountMatchesConfiguredEnvironmentType(accountManager, account)) {
                BlzAccount blzAccount = transmuteSystemAccountToBlzAccount(accountManager, account);
                allBlzAccounts.add(blzAccount);
            }
        }

        return allBlzAccounts;
    }

    @Override
    public boolean hasAccount(String blzAccountId) {
        NativeAccountManager accountManager = new NativeAccountManager(context);
        // Matches by stored account ID only, with no environment check and no schema migration.
        return getSystemAccountById(accountManager, blzAccountId) != null;
    }

    Account[] getAllSystemAccounts() {
        NativeAccountManager accountManager = new NativeAccountManager(context);
        // Returns the raw system accounts of the configured type without any environment filtering
        // or conversion.
        return accountManager.getAccountsByType(accountType);
    }

    String getTempAccountName (BlzAccount blzAccount) {
        // Also used in upsertSharedBlzAccount to recognise the fallback name, so it must produce
        // the same string that resolveSystemAccountName builds.
        return context.getString(R.string.mobile_auth_default_account_name) + " (" + blzAccount.getAccountId() + ")";
    }

    /*---------- Private Implementation ----------*/

    Account getSystemAccountById(NativeAccountManager accountManager, String blzAccountId) {
        // TextUtils.isEmpty covers both null and "", so neither can match a stored ID; this also
        // keeps the equals call below safe from a null receiver.
        if (TextUtils.isEmpty(blzAccountId)) {
            return null;
        }

        for (Account account : accountManager.getAccountsByType(accountType)) {
            // Accounts without a stored ID are only logged and the scan continues, since equals
            // with a null argument is false. The first account whose stored ID matches is
            // returned.
            String accountIdStored = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_ACCOUNT_ID");

            if (accountIdStored == null) {
                Logger.warn(TAG, "%s missing a Blizzard Account ID", account);
            }

            if (blzAccountId.equals(accountIdStored)) {
                return account;
            }
        }

        return null;
    }

    Account getSystemAccountByGuestId(NativeAccountManager accountManager, String guestId) {
        if(TextUtils.isEmpty(guestId)){
            return null;
        }

        for (Account account : accountManager.getAccountsByType(accountType)) {
            // The first account of the type carrying this guest ID wins; the invalid flag is not
            // consulted.
            String accountGuestIdStored = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID");

            if (guestId.equals(accountGuestIdStored)) {
                return account;
            }
        }

        return null;
    }

    private AccountManagerCallback<Boolean> createBooleanAccountManagerCallback(OnAccountRemovedListener finalListener) {
        // future.getResult() blocks until the system finishes removing the account, so the Single
        // runs it on the io scheduler. The listener is then called on the main thread. The
        // disposed checks stop emission to a subscriber that has already gone.
        return future -> Single.<Boolean>create(singleEmitter -> {
            try {
                // Any exception from getResult, for example a cancelled or failed operation, goes
                // to onError. The error handler below logs it and reports false to the listener.
                boolean result = future.getResult();
                if (!singleEmitter.isDisposed()) {
                    singleEmitter.onSuccess(result);
                }
            } catch (Exception e) {
                if (!singleEmitter.isDisposed()) {
                    singleEmitter.onError(e);
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(finalListener::onAccountRemovedResult, throwable -> {
            Logger.error(TAG, "removeAccountById: " + throwable.getMessage());

            // Notify the listener that the account removal failed with an exception.
            finalListener.onAccountRemovedResult(false);
        });
    }

    private AccountManagerCallback<Bundle> createBundleAccountManagerCallback(OnAccountRemovedListener finalListener) {
        // Same threading as the Boolean variant. The Bundle result is unpacked in the success
        // handler instead of being emitted directly.
        return future -> Single.<Bundle>create(singleEmitter -> {
            try {
                Bundle result = future.getResult();
                if (!singleEmitter.isDisposed()) {
                    singleEmitter.onSuccess(result);
                }
            } catch (Exception e) {
                if (!singleEmitter.isDisposed()) {
                    singleEmitter.onError(e);
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(bundle -> {
            // The outcome is read from the "booleanResult" key. getBoolean returns false when the
            // key is absent, so a Bundle without it is reported as a failed removal.
            boolean result = bundle.getBoolean("booleanResult");
            finalListener.onAccountRemovedResult(result);
        }, throwable -> {
            Logger.error(TAG, "removeAccountById: " + throwable.getMessage());

            // Notify the listener that the account removal failed with an exception.
            finalListener.onAccountRemovedResult(false);
        });
    }

    private Account getLastUsedAccount(NativeAccountManager accountManager) {
        // Arrays.asList wraps the array without copying it, and the empty case returns null
        // because Collections.min throws on an empty collection.
        List<Account> accounts = Arrays.asList(accountManager.getAccountsByType(accountType));

        if (accounts.isEmpty()) {
            return null;
        } else {
            // The comparator ranks later last-used times as smaller, so min picks the most
            // recently used account. For example, stored "1800" against "1700" makes the first
            // account compare below the second.
            return Collections.min(accounts, new BlzAccountLastUsedTimeComparator(accountManager));
        }
    }

    /**
     * @param account account
     * @return returns if the passed in account matches the configured environment type
     */
    private boolean accountMatchesConfiguredEnvironmentType(NativeAccountManager nativeAccountManager, Account
            account) {

        // Treating null as a mismatch lets callers pass a lookup result straight in and get false
        // when nothing was found.
        if (account == null) {
            return false;
        }

        EnvironmentType accountEnvironmentType = getCanonicalEnvironmentType(nativeAccountManager, account);
        // getCanonicalEnvironmentType may persist a derived type on the account before this
        // comparison runs.
        return config.getEnvironment().getEnvironmentType().equals(accountEnvironmentType);
    }

    private boolean accountNameChanged(Account account, String accountName) {
        // The comparison is case-sensitive; any difference from the resolved name, including the
        // temporary name, counts as a change.
        return !(account == null) && !account.name.equals(accountName);
    }

    private String resolveSystemAccountName(BlzAccount blzAccount) {
        String bnetDisplayName = blzAccount.getDisplayName();
        if (!TextUtils.isEmpty(bnetDisplayName)) {
            return bnetDisplayName;
        }

        String battleTag = blzAccount.getBattleTag();
        if (!TextUtils.isEmpty(battleTag)) {
            return battleTag;
        }

        return getTempAccountName(blzAccount);
    }

    private BlzAccount transmuteSystemAccountToBlzAccount(NativeAccountManager accountManager, Account account) {
        if (account == null) {
            return null;
        }

        // Migrations run before any field is read, so an account with no schema version gets
        // ENVIRONMENT_TYPE written from its region before getCanonicalEnvironmentType reads it.
        runSchemaMigrations(accountManager, account);

        String bnetDisplayName = accountManager.getUserData(account, "com.telravik.mobile.auth.BNET_DISPLAY_NAME");

        if (bnetDisplayName == null) {
            // Accounts stored without a display name fall back to the system account name, which
            // upsertSharedBlzAccount set from the resolved name.
            bnetDisplayName = account.name;
        }

        String bnetAccountName = accountManager.getUserData(account, "com.telravik.mobile.auth.BNET_ACCOUNT_NAME");

        String authToken = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_AUTH_TOKEN");

        String accountId = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_ACCOUNT_ID");

        String regionCode = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_REGION_CODE");
        if (regionCode == null) {
            // A missing region is normalised to "", matching what updateSharedAccountData writes
            // when the region is empty.
            regionCode = "";
        }

        EnvironmentType environmentType = getCanonicalEnvironmentType(accountManager, account);

        String version = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_VERSION");
        String schemaVersion = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_ACCOUNT_SCHEMA_VERSION");
        String battleTag = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_BATTLE_TAG");
        String bnetGuestId = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID");
        boolean isBnetGuestIdInvalid = Boolean.parseBoolean(accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_IS_BNET_GUEST_ID_INVALID"));

        return new BlzAccount.Builder()
                .setDisplayName(bnetDisplayName)
                .setAccountName(bnetAccountName)
                .setAccountId(accountId)
                .setAuthToken(authToken)
                .setRegionId(regionCode)
                .setEnvironmentType(environmentType)
                .setVersion(version)
                .setSchemaVersion(schemaVersion)
                .setBattleTag(battleTag)
                .setBnetGuestId(bnetGuestId)
                .setIsGuestIdInvalid(isBnetGuestIdInvalid)
                .build();
    }

    private EnvironmentType getCanonicalEnvironmentType(NativeAccountManager accountManager, Account account) {
        String regionCode = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_REGION_CODE");
        String environmentTypeString = accountManager.getUserData(account, "com.telravik.mobile.auth.ENVIRONMENT_TYPE");
        EnvironmentType environmentType;

        // Empty or missing type: a type is derived and written back, so later calls take the else
        // branch and only read.
        if (TextUtils.isEmpty(environmentTypeString)) {
            if (TextUtils.isEmpty(regionCode)) {
                // There is not an environment type or a region code stored.
                environmentType = EnvironmentType.fromString(environmentTypeString);
            } else {
                // The region code is set but no type is stored, so the type is mapped from the
                // region.
                environmentType = EnvironmentType.fromRegionId(regionCode);
            }
            // Persisting the derived value means every later read and environment comparison sees
            // the same type without deriving it again.
            accountManager.setUserData(account, "com.telravik.mobile.auth.ENVIRONMENT_TYPE", environmentType.getValue());
        } else {
            environmentType = EnvironmentType.fromString(environmentTypeString);
        }
        return environmentType;
    }

    /**
     * Examines an incoming BlzAccount for compatibility issues before attempting to read.
     */
    private void runSchemaMigrations(NativeAccountManager accountManager, Account account) {
        // Migration is decided by the stored schema version string alone.
        String incomingSchemaVersion = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_ACCOUNT_SCHEMA_VERSION");
        // Only the exact current version string counts as current.
        if (AuthConstants.CURRENT_ACCOUNT_SCHEMA_VERSION.equals(incomingSchemaVersion)) {
            Logger.verbose(TAG, "[runSchemaMigrations] Account schema version is current, skipping migrations");
            return;
        } else if (incomingSchemaVersion == null) {
            // A missing version is treated as schema 0. The only migration step derives
            // ENVIRONMENT_TYPE from the stored region code and then marks the account as version
            // "1".
            Logger.verbose(TAG, "[runSchemaMigrations] Account schema version not found, running initial migration from [0] to [1]");
            String regionId = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_REGION_CODE");
            EnvironmentType environmentType = EnvironmentType.fromRegionId(regionId);
            accountManager.setUserData(account, "com.telravik.mobile.auth.ENVIRONMENT_TYPE", environmentType.getValue());
            incomingSchemaVersion = "1";
        }

        // Both versions must be numeric
        Integer.parseInt(incomingSchemaVersion);
        // Integer.parseInt throws NumberFormatException on a non-numeric value, before the version
        // is written, and the exception propagates to whichever read triggered the migration.
        Integer.parseInt(AuthConstants.CURRENT_ACCOUNT_SCHEMA_VERSION);
        Logger.verbose(TAG, "[runSchemaMigrations] Setting final schema version [%s]", incomingSchemaVersion);
        // Writes back the incoming version, which after the initial migration is "1"; an account
        // already carrying another numeric version keeps that value.
        accountManager.setUserData(account, "com.telravik.mobile.auth.KEY_ACCOUNT_SCHEMA_VERSION", incomingSchemaVersion);
    }

    private BlzAccount updateSharedAccountData(NativeAccountManager nativeAccountManager,
                                               Account account, TimeSource timeSource,
                                               BlzAccount blzAccount, boolean updateLoginTime) {
        // One timestamp is taken so the last-login and last-used values written below are
        // identical when both are updated.
        String dateTime = String.valueOf(timeSource.currentTimeMillis());

        String bnetDisplayName = blzAccount.getDisplayName();
        // Display name, account name, battle tag and guest ID are written only when non-empty, so
        // an update with those fields blank keeps the values already stored.
        if (!TextUtils.isEmpty(bnetDisplayName)) {
            nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.BNET_DISPLAY_NAME", bnetDisplayName);
        }

        String bnetAccountName = blzAccount.getAccountName();
        if (!TextUtils.isEmpty(bnetAccountName)) {
            nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.BNET_ACCOUNT_NAME", bnetAccountName);
        }

        // Unlike the guarded fields, the auth token is always written, so a BlzAccount with a null
        // token overwrites the stored one.
        nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.KEY_AUTH_TOKEN", blzAccount.getAuthToken());

        if (updateLoginTime) {
            nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.KEY_LAST_LOGIN_TIME", dateTime);
        }

        // Always refreshed, even when updateLoginTime is false, so any upsert makes this account
        // the one getLastUsedBlzAccount returns.
        nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.KEY_LAST_USED_TIME", dateTime);

        String regionId = blzAccount.getRegionId();
        // An empty or null region is stored as "", which later makes getCanonicalEnvironmentType
        // rely on the stored type instead of the region.
        nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.KEY_REGION_CODE",
                (!TextUtils.isEmpty(regionId) ? regionId : ""));

        nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.KEY_VERSION", blzAccount.getVersion());

        EnvironmentType environmentType = blzAccount.getEnvironmentType();

        // Map the regionId value to EnvironmentType and set it explicitly, this value will be needed
        // moving forward when determining which accounts to retrieve given an environment
        if (environmentType == null) {
            // A null environment type is derived from the region ID, so the type is always written
            // explicitly below.
            environmentType = EnvironmentType.fromRegionId(blzAccount.getRegionId());
            Logger.verbose(TAG, "[updateSharedAccountData] Account did not have an EnvironmentType. " +
                    "EnvironmentType mapped to %s, from regionId %s", environmentType.getValue()
                    , blzAccount.getRegionId());
        }

        nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.ENVIRONMENT_TYPE", environmentType.getValue());

        // Written as given; the read-back at the end runs migrations against this value, so a null
        // here is treated as schema 0 on that read.
        nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.KEY_ACCOUNT_SCHEMA_VERSION", blzAccount.getSchemaVersion());

        // This write is what lets getSystemAccountById find a newly created system account on
        // later calls.
        nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.KEY_ACCOUNT_ID", blzAccount.getAccountId());

        String battleTag = blzAccount.getBattleTag();
        if (!TextUtils.isEmpty(battleTag)) {
            nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.KEY_BATTLE_TAG", battleTag);
        }

        String bnetGuestId = blzAccount.getBnetGuestId();
        if (!TextUtils.isEmpty(bnetGuestId)) {
            nativeAccountManager.setUserData(account, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID", bnetGuestId);
        }

        // Re-reading from storage makes the returned account include any preserved fields and the
        // migration results, not just the caller's input.
        return transmuteSystemAccountToBlzAccount(nativeAccountManager, account);
    }

    private boolean isSoftAccount(NativeAccountManager accountManager, Account account) {
        return !TextUtils.isEmpty(accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID"));
    }

    /**
     * Orders accounts by descending KEY_LAST_USED_TIME; an account with no stored time sorts after
     * one that has a time.
     */
    private static class BlzAccountLastUsedTimeComparator implements Comparator<Account> {
        private NativeAccountManager accountManager;

        BlzAccountLastUsedTimeComparator(NativeAccountManager accountManager) {
            this.accountManager = accountManager;
        }

        @Override
        public int compare(Account a1, Account a2) {
            // Times are stored as decimal millisecond strings and compared as text.
            String d1 = accountManager.getUserData(a1, "com.telravik.mobile.auth.KEY_LAST_USED_TIME");
            String d2 = accountManager.getUserData(a2, "com.telravik.mobile.auth.KEY_LAST_USED_TIME");

            // A null first value ranks a1 after a2; otherwise a null second value ranks a2 after
            // a1.
            if (d1 == null) {
                return 1;
            } else if (d2 == null) {
                return -1;
            }

            // The arguments are reversed so that later times compare as smaller and come first.
            return d2.compareTo(d1);
        }
    }

    /**
     * Same ordering as the last-used comparator, but by KEY_LAST_LOGIN_TIME, which is updated only
     * when upsert is asked to update the login time.
     */
    private static class BlzAccountLoginTimeComparator implements Comparator<Account> {
        private NativeAccountManager accountManager;

        BlzAccountLoginTimeComparator(NativeAccountManager accountManager) {
            this.accountManager = accountManager;
        }

        @Override
        public int compare(Account a1, Account a2) {
            String d1 = accountManager.getUserData(a1, "com.telravik.mobile.auth.KEY_LAST_LOGIN_TIME");
            String d2 = accountManager.getUserData(a2, "com.telravik.mobile.auth.KEY_LAST_LOGIN_TIME");

            if (d1 == null) {
                return 1;
            } else if (d2 == null) {
                return -1;
            }

            return d2.compareTo(d1);
        }
    }

    /**
     * Compares two system accounts based on the following logic.
     *
     * <ol>
     *     <li>Guest accounts are ordered after non-guest accounts
     *             <ul>
     *                     <li>If both accounts are guest accounts, they will have the same ranking / order</li>
     *             </ul>
     *     </li>
     *     <li>If neither account is a guest account, accounts are ordered by descending last login time</li>
     * </ol>
     *
     */
    private static class SuggestedBlzAccountComparator implements Comparator<Account> {
        private NativeAccountManager accountManager;
        /**
         * Used only to break ties between two accounts that both lack a guest ID.
         */
        private BlzAccountLoginTimeComparator loginTimeComparator;

        SuggestedBlzAccountComparator(NativeAccountManager accountManager) {
            this.accountManager = accountManager;
            loginTimeComparator = new BlzAccountLoginTimeComparator(accountManager);
        }

        @Override
        public int compare(Account a1, Account a2) {
            String gid1 = accountManager.getUserData(a1, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID");
            String gid2 = accountManager.getUserData(a2, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID");

            // Both are guest accounts and are of equal ranking, out of order doesn't matter
            if (hasGuestId(gid1) && hasGuestId(gid2)) {
                // Returning 0 leaves two guest accounts unordered relative to each other; login
                // time is not consulted for them.
                return 0;
            }

            // Only a1 is a guest account
            if (hasGuestId(gid1)) {
                return 1;
            }

            // Only a2 is a guest account
            if (hasGuestId(gid2)) {
                return -1;
            }

            // preserve order based on last login time
            return loginTimeComparator.compare(a1, a2);
        }

        /**
         * Null and "" both count as having no guest ID.
         */
        private boolean hasGuestId(String guestId) {
            return !TextUtils.isEmpty(guestId);
        }
    }
}
