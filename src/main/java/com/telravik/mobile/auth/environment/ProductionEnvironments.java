package com.telravik.mobile.auth.environment;

/**
 * Supported environments for normal production applications.
 */

public class ProductionEnvironments {
    // Global ("battle.net")
    private static final String GLOBAL_ACCOUNT_URL = "https://account.battle.net/";

    // China ("battlenet.com.cn")
    private static final String CN_ACCOUNT_URL = "https://account.battlenet.com.cn/";

    /**
     * Represents production global environment provided by Blizzard's web services:
     *
     * <code>https://account.battle.net/</code>
     */
    public final static Environment GLOBAL = new Environment.Builder()
            .setLoginUrl(GLOBAL_ACCOUNT_URL)
            .setAccountCreationUrl(GLOBAL_ACCOUNT_URL)
            .setEnvironmentType(EnvironmentType.PROD)
            .build();

    /**
     * Represents production china environment provided by Blizzard's web services:
     *
     * <code>https://account.battlenet.com.cn/</code>
     */
    public final static Environment CN = new Environment.Builder()
            .setLoginUrl(CN_ACCOUNT_URL)
            .setAccountCreationUrl(CN_ACCOUNT_URL)
            .setEnvironmentType(EnvironmentType.PROD_CN)
            .build();
}
