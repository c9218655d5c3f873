package com.telravik.mobile.auth.internal.account.manager;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountRemovedListener;
import com.telravik.mobile.auth.internal.utils.TimeSource;

import java.util.List;

/**
 * Coordinates the app-specific LocalAccountStore with the SharedAccountStore held in system
 * accounts. For getAuthenticatedAccount, an account set through upsertLocalAccount or
 * setLocalAccount takes precedence over shared accounts. getBlzAccountById reads the shared store,
 * whose result refreshes the local copy. When neither store yields an account,
 * getAuthenticatedAccount falls through so a guest account can be generated on the next request
 * cycle. The login overloads differ only in what they take: without a TimeSource the system time
 * is used, and passing null clears the local account. removeAccountById accepts a null listener,
 * in which case the outcome is not reported; otherwise the listener receives a boolean result.
 * Invalidating a guest ID marks stored accounts so their values are not returned and the ID is not
 * migrated to new system accounts.
 */
public interface MasdkAccountManager {
    /**
     * Retrieves a BlzAccount by accountId from the {@link SharedAccountStore},
     * which refreshes and takes precedence over the
     * {@link LocalAccountStore}.
     *
     * @param blzAccountId BnetAccountId of the account to retrieve.
     * @return BlzAccount with matching BnetAccountId, or null if not found.
     */
    BlzAccount getBlzAccountById(String blzAccountId);

    /**
     * Retrieves the authenticated account for use by the SDK.
     * If an account is stored in the SharedAccountStore, it's validated;
     * failing that, the local store is checked, and the fallthrough will allow generation of
     * a 'guest' account in the SDK's next request cycle.
     * @return BlzAccount that can be used for network operations.
     */
    BlzAccount getAuthenticatedAccount();

    /**
     * @return BlzAccount of the most recently authenticated account
     */
    BlzAccount getLastUsedAccount();

    /**
     * Returns bnet accounts that have a bnet guest Id stored
     * @return a list of bnet accounts
     */
    List<BlzAccount> getSoftAccounts ();

    /**
     * Inserts/updates account in the shared store, then performs the regular login process with
     * an updated login time.
     * @param blzAccount The BlzAccount to use for login process.
     * @return A BlzAccount that has been successfully authenticated and saved to the shared
     * store.
     */
    BlzAccount upsertSharedAccount(BlzAccount blzAccount);

    /**
     * Invalidate the associated Bnet Guest ID for this local account.
     * This will invalidate any system accounts that are associated with the guest ID and:
     * <ol>
     *  <li> Set the Guest ID to invalid to prevent returning any persisted account values
     *                  on {@link #getAuthenticatedAccount()}
     *  <li> Set the Guest ID to invalid to prevent migrating this guest ID to any new system accounts
     * <ol/>
     *
     * @param bnetGuestId The Bnet Guest ID to invalidate.
     */
    void invalidateBnetGuestId(String bnetGuestId);

    /**
     * Invalidate the associated Bnet Guest ID for this local account.
     * This will invalidate any system accounts that are associated with the blz account ID and:
     * <ol>
     *  <li> Set the Guest ID to invalid to prevent returning any persisted account values on {@link #getAuthenticatedAccount()}
     *  <li> Set the Guest ID to invalid to prevent migrating this guest ID to any new system accounts
     * <ol/>
     *
     * @param blzAccountId The account ID whose Bnet Guest ID is invalidated.
     */
    void invalidateBnetGuestIdByAccountId(String blzAccountId);

    /**
     * Inserts/updates account into the private app account store. This account takes precedence over any
     * account in the shared store.
     *
     * @param localAccount The BlzAccount to use for login process.
     */
    void upsertLocalAccount(BlzAccount localAccount);

    /**
     * Sets the account into the private app account store. This account takes precedence over any
     * account in the shared store.
     * @param localAccount The BlzAccount to set.
     */
    void setLocalAccount(BlzAccount localAccount);

    /**
     * Migrates a {@link LocalAccountStore#getDeprecatedLocalAccountId() deprecated local BlzAccount}
     * to a full local BlzAccount by fetching the account data from the shared store.
     * After successful migration, the deprecated account is purged.
     */
    void migrateDeprecatedLocalAccountIdToFullAccount();

    /**
     * Gets all Blizzard authenticator accounts on device with new schema for the configured account type.
     * @return List of all accounts on device with new schema for the configured account type.
     */
    List<BlzAccount> getAllBlzAccounts();

    /**
     * Attempt to set the BlzAccount passed as the local account on device. If an a different account exists on device
     * it will first be logged out and removed from local device stores. If the incoming account is null, there will be
     * no local account after this operation.
     * @param account BlzAccount to become the active account
     */
    void login(BlzAccount account);

    /**
     * Attempt to set the BlzAccount passed as the local account on device and update the last and local login values
     * with the system time source. If an a different account exists on device
     * it will first be logged out and removed from local device stores. If the incoming account is null, there will be
     * no local account after this operation.
     * @param account BlzAccount to become the active account
     * @param shouldUpdateLoginTime update the lastAuthenticationTime
     */
    void login(BlzAccount account, boolean shouldUpdateLoginTime);

    /**
     * Attempt to set the BlzAccount passed as the local account on device and update the last and local login values
     * with the given {@link TimeSource}. If an a different account exists on device
     * it will first be logged out and removed from local device stores. If the incoming account is null, there will be
     * no local account after this operation.
     * @param account BlzAccount to become the active account
     * @param timeSource TimeSource to use for any time related operations
     * @param shouldUpdateLoginTime update the lastAuthenticationTime
     */
    void login(BlzAccount account, TimeSource timeSource, boolean shouldUpdateLoginTime);

    /**
     * Log out and remove any local account that is on device
     */
    void logout();

    /**
     * Delete a {@link BlzAccount} from all local stores. After successful removal the active session will be logged out
     * and will continue to proceed as a guest.
     * If listener is null, the result of this operation will not be reported
     * @param blzAccountId blzAccount to delete
     * @param listener the listener to notify about success or failure of the delete operation
     */
    void removeAccountById(String blzAccountId, OnAccountRemovedListener listener);
}
