package com.telravik.mobile.auth.internal.account.manager;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.environment.EnvironmentType;

/**
 * App-specific counterpart of SharedAccountStore. The signatures allow a single local account, and
 * getLocalBlzAccount returns it only when its EnvironmentType matches the request. The deprecated
 * account ID is read and then removed by
 * MasdkAccountManager.migrateDeprecatedLocalAccountIdToFullAccount, which builds a full local
 * account from the shared store.
 */
public interface LocalAccountStore {

    /**
     * Invalidate the associated Bnet Guest ID for this local account.
     * This will invalidate any system accounts that are associated with the guest ID and:
     * <ol>
     *  <li> Set the Guest ID to invalid to prevent returning any persisted account values on {@link #getLocalBlzAccount(EnvironmentType)}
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
     *  <li> Set the Guest ID to invalid to prevent returning any persisted account values on {@link #getLocalBlzAccount(EnvironmentType)}
     *  <li> Set the Guest ID to invalid to prevent migrating this guest ID to any new system accounts
     * <ol/>
     *
     * @param blzAccountId The account ID whose Bnet Guest ID is invalidated.
     */
    void invalidateBnetGuestIdByAccountId(String blzAccountId);

    /**
     * Creates or updates a BlzAccount in the Local (App-specific) account store.
     * @param account The BlzAccount to insert or update.
     */
    void upsertLocalBlzAccount(BlzAccount account);

    /**
     * Set a new BlzAccount to the local (App-specific) account store.
     * @param account The BlzAccount to set
     */
    void setLocalAccount(BlzAccount account);

    /**
     * Gets a BlzAccount from the Local (App-specific) account store.
     * This will return null if the local account is not for the current EnvironmentType.
     * @param environmentType The EnvironmentType of the user's request.
     * @return Returns the BlzAccount from the Local Account Store, or null if not found.
     */
    BlzAccount getLocalBlzAccount(EnvironmentType environmentType);

    /**
     * Removes the BlzAccount from the Local (App-specific) account store, forcing the user to
     * authenticate again.
     */
    void removeLocalBlzAccount();

    /**
     * Retrieves a previously persisted account ID from the Local (App-specific) account store.
     * @return Returns an account ID, or null if not found.
     */
    String getDeprecatedLocalAccountId();

    /**
     * Removes the account ID from the Local (App-specific) account store.
     */
    void removeDeprecatedLocalAccountId();
}
