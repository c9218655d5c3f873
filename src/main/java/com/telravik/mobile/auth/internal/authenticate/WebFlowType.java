/*
 * Lists the kinds of login web flow, each with a text value, and parses text back into a constant.
 */
package com.telravik.mobile.auth.internal.authenticate;

public enum WebFlowType {

    UNKNOWN("unknown"),
    HARD_ACCOUNT_LOGIN("hard_account_login"),
    SOFT_ACCOUNT_LOGIN("soft_account_login"),
    THIRD_PARTYACCOUNT_LOGIN("3p_account_login"),
    LOGIN_CHALLENGE("login_challenge"),
    ACCOUNT_HEALUP("account_healup"),
    ACCOUNT_MERGE("account_merge"),
    HARD_ACCOUNT_CREATION("hard_account_creation"),
    SOFT_ACCOUNT_CREATION("soft_account_creation"),
    BATTLETAG_CREATION("battletag_creation"),
    SSO("sso");

    private String value;

    WebFlowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only the third-party value is matched against its text, ignoring case. Every other input
     * must be the exact constant name: "SSO" gives SSO, while "sso", null or unknown text throws
     * and yields UNKNOWN.
     */
    public static WebFlowType fromValue(String value) {
        try {
            if (THIRD_PARTYACCOUNT_LOGIN.value.equals(value.toLowerCase())) {
                return THIRD_PARTYACCOUNT_LOGIN;
            }
            return WebFlowType.valueOf(value);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }
}
