package com.telravik.mobile.auth.account;

import com.telravik.mobile.auth.environment.EnvironmentType;

/**
 * Account model for generic account information.
 */
public interface Account
{
    /**
     * Return the human-readable account name.
     *
     * @return The account name.
     */
    String getAccountName();

    /**
     * Return the human-readable battleTag.
     *
     * @return The battleTag.
     */
    String getBattleTag();

    /**
     * Return the account ID.
     *
     * @return Account ID.
     */
    String getAccountId();

    /**
     * Return the region ID.
     *
     * @return Region ID.
     */
    @Deprecated
    String getRegionId();

    /**
     * Return the environment type which the account was created in.
     *
     * @return The environment type which the account was created in.
     */
    EnvironmentType getEnvironmentType();
}
