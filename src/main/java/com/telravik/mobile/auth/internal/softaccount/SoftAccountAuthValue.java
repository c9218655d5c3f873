package com.telravik.mobile.auth.internal.softaccount;

/**
 * Class to hold the soft account auth token and an account identifier
 *
 */
public class SoftAccountAuthValue {

    /**
     * Gson uses these field names as JSON keys, so renaming them changes the redirect body and its
     * parsing.
     */
    private String authToken;
    private String accountId;

    public SoftAccountAuthValue(String authToken, String accountId) {
        this.authToken = authToken;
        this.accountId = accountId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAccountId() {
        return accountId;
    }
}
