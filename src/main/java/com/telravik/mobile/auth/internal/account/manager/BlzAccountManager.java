/*
 * Coordinates two stores: a local store holding this app's single signed-in account for the
 * configured environment, and a shared store holding all known accounts. Login validates the
 * account, writes it to the shared store and then sets it as the local account. Most reads first
 * copy the local account into the shared store if it is missing there, so the shared store keeps
 * including it; getLastUsedAccount skips that step. Logout clears only the local account, while
 * guest-id invalidation applies to both stores and removal by id touches the shared store and, on
 * a match, the local one.
 */
package com.telravik.mobile.auth.internal.account.manager;

import android.text.TextUtils;

import com.telravik.mobile.auth.MobileAuthConfig;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountRemovedListener;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.TimeSource;

import java.util.List;

public class BlzAccountManager implements MasdkAccountManager {
    private static final String TAG = BlzAccountManager.class.getSimpleName();

    private LocalAccountStore localAccountStore;
    private SharedAccountStore sharedAccountStore;
    private MobileAuthConfig mobileAuthConfig;
    private TimeSource timeSource;

    public BlzAccountManager(LocalAccountStore localAccountStore, SharedAccountStore sharedAccountStore, MobileAuthConfig mobileAuthConfig, TimeSource timeSource) {
        this.localAccountStore = localAccountStore;
        this.sharedAccountStore = sharedAccountStore;
        this.timeSource = timeSource;
        this.mobileAuthConfig = mobileAuthConfig;
    }

    @Override
    public void login(BlzAccount blzAccount) {
        // Uses the manager's own time source and leaves soft accounts unoverridden.
        login(blzAccount, timeSource, false);
    }

    @Override
    public void login(BlzAccount blzAccount, boolean syncWithShared) {
        login(blzAccount, timeSource, syncWithShared);
    }

    @Override
    public void login(BlzAccount blzAccount, TimeSource timeSource, boolean syncWithShared) {
        if (!isValidAccount(blzAccount))
            return;

        // The shared store is written before the local account is replaced.
        upsertSharedAccount(blzAccount, timeSource, syncWithShared);

        setLocalAccount(blzAccount);
    }

    @Override
    public BlzAccount upsertSharedAccount(BlzAccount blzAccount) {
        // Returns whatever the shared store gives back, which may be null; AccountInfoUpdater then
        // uses its own account.
        return upsertSharedAccount(blzAccount, timeSource, false);
    }

    @Override
    public void logout() {
        // The lookup only feeds the log message; the local account is removed even when it is null
        // or belongs to another environment.
        BlzAccount blzAccount = localAccountStore.getLocalBlzAccount(mobileAuthConfig.getEnvironment().getEnvironmentType());
        if (blzAccount == null)
            Logger.verbose(TAG,"[logout] Account not found");
        else
            Logger.verbose(TAG,"[logout] Logging out of %s", blzAccount.toString());

        localAccountStore.removeLocalBlzAccount();
    }

    @Override
    public void setLocalAccount(BlzAccount blzAccount) {
        Logger.verbose(TAG,"[setLocalAccount] Setting local account to %s", blzAccount.toString());
        localAccountStore.setLocalAccount(blzAccount);
    }

    @Override
    public void upsertLocalAccount(BlzAccount blzAccount) {
        localAccountStore.upsertLocalBlzAccount(blzAccount);
    }

    @Override
    public BlzAccount getAuthenticatedAccount() {
        // Reads the local account for the configured environment, restores it to the shared store
        // if missing, looks up the shared copy by its id and merges the two.
        BlzAccount localBlzAccount = getLocalAccount();
        restoreLocalAccountToSharedStore(localBlzAccount);

        String localAccountId = null;
        if (localBlzAccount != null)
            localAccountId = localBlzAccount.getAccountId();

        // When there is no local account the lookup is made with a null id, and its result alone
        // decides the merge.
        BlzAccount sharedBlzAccount = sharedAccountStore.getBlzAccountById(localAccountId);
        return mergeLocalAccountWithShared(localBlzAccount, sharedBlzAccount);
    }

    @Override
    public List<BlzAccount> getAllBlzAccounts() {
        restoreLocalAccountToSharedStore(getLocalAccount());

        return sharedAccountStore.getAllBlzAccounts();
    }

    @Override
    public List<BlzAccount> getSoftAccounts() {
        restoreLocalAccountToSharedStore(getLocalAccount());

        return sharedAccountStore.getSoftAccounts();
    }

    @Override
    public BlzAccount getLastUsedAccount() {
        // Unlike the other reads, this does not restore the local account first.
        return sharedAccountStore.getLastUsedBlzAccount();
    }

    @Override
    public BlzAccount getBlzAccountById(String accountId) {
        restoreLocalAccountToSharedStore(getLocalAccount());

        return sharedAccountStore.getBlzAccountById(accountId);
    }

    @Override
    public void invalidateBnetGuestId(String bnetGuestId) {
        localAccountStore.invalidateBnetGuestId(bnetGuestId);
        sharedAccountStore.invalidateBnetGuestId(bnetGuestId);
    }

    @Override
    public void invalidateBnetGuestIdByAccountId(String accountId) {
        localAccountStore.invalidateBnetGuestIdByAccountId(accountId);
        sharedAccountStore.invalidateBnetGuestIdByAccountId(accountId);
    }

    @Override
    public void removeAccountById(String accountId, OnAccountRemovedListener callback) {
        // The local account is cleared only when it belongs to the configured environment and has
        // the same id; the callback goes only to the shared store.
        BlzAccount blzAccount = getLocalAccount();
        if ((blzAccount != null) && blzAccount.getAccountId().equals(accountId))
            localAccountStore.removeLocalBlzAccount();

        sharedAccountStore.removeAccountById(accountId, callback);
    }

    @Override
    public void migrateDeprecatedLocalAccountIdToFullAccount() {
        // An older format stored only an id; the full account is taken from the shared store if
        // present, and the id is removed either way, so later calls do nothing.
        String accountId = localAccountStore.getDeprecatedLocalAccountId();
        if (accountId != null) {
            BlzAccount blzAccount = sharedAccountStore.getBlzAccountById(accountId);

            if (blzAccount != null)
                localAccountStore.upsertLocalBlzAccount(blzAccount);

            localAccountStore.removeDeprecatedLocalAccountId();
        }
    }

    /**
     * if local account doesn't exist in shared store,
     * restore it there.
     */
    private boolean restoreLocalAccountToSharedStore(BlzAccount localBlzAccount){
        if (localBlzAccount != null) {
            if (!sharedAccountStore.hasAccount(localBlzAccount.getAccountId())) {
                sharedAccountStore.upsertSharedBlzAccount(localBlzAccount, timeSource, false);
                return sharedAccountStore.hasAccount(localBlzAccount.getAccountId());
            }
        }
        return true;
    }

    private BlzAccount upsertSharedAccount(BlzAccount blzAccount, TimeSource timeSource, boolean overrideSoft) {
        return sharedAccountStore.upsertSharedBlzAccount(blzAccount, timeSource, overrideSoft);
    }

    /**
     * Returns the local account for the configured environment.
     */
    private BlzAccount getLocalAccount() {
        return localAccountStore.getLocalBlzAccount(mobileAuthConfig.getEnvironment().getEnvironmentType());
    }

    /**
     * Overwrite the local account with its shared value
     */
    private BlzAccount mergeLocalAccountWithShared(BlzAccount localBlzAccount, BlzAccount sharedBlzAccount) {
        if (sharedBlzAccount == null && localBlzAccount == null) {
            return null;
        } else if (sharedBlzAccount == null) {
            upsertSharedAccount(localBlzAccount, timeSource, true);
            return localBlzAccount;
        } else if (localBlzAccount == null) {
            localAccountStore.upsertLocalBlzAccount(sharedBlzAccount);
            return sharedBlzAccount;
        } else {
            return sharedBlzAccount
                    .newBuilder()
                    .setRegionId(localBlzAccount.getRegionId())
                    .build();
        }
    }

    /**
     * Rejects a null account and one whose auth token or account id is null or empty.
     */
    private boolean isValidAccount(BlzAccount blzAccount) {
        return blzAccount != null && !TextUtils.isEmpty(blzAccount.getAuthToken())
                && !TextUtils.isEmpty(blzAccount.getAccountId());
    }
}
