/*
 * Lists the errors the SDK reports and gives each a fixed integer code and a readable message
 * tagged by feature area. Codes are grouped in blocks of one hundred per area, such as 74600100 to
 * 74600104 for authentication results. fromCode maps a received integer back to its constant.
 */
package com.telravik.mobile.auth.error;

public enum ErrorCode {

    /**
     * fromCode returns this constant for any integer that matches no other constant.
     */
    UNKNOWN_ERROR(74600000, "[MASDK] Unknown error"),

    AUTH_RESULT_MISSING_AUTH_TOKEN(74600100, "[MASDK: Authentication Result] Missing auth token"),
    AUTH_RESULT_MISSING_ACCOUNT_ID(74600101, "[MASDK: Authentication Result] Missing account ID"),
    /**
     * Deprecated constants stay declared, so their codes still resolve through fromCode instead of
     * falling back to UNKNOWN_ERROR.
     */
    @Deprecated
    AUTH_RESULT_INVALID_REGION(74600102, "[MASDK: Authentication Result] Invalid region"),
    AUTH_RESULT_ACCOUNT_NOT_FOUND(74600103, "[MASDK: Authentication Result] No existing account found."),
    AUTH_RESULT_UNKNOWN_FLOW_TYPE(74600104, "[MASDK: Authentication Result] Unknown flow type."),

    IMPORT_ACCOUNT_INVALID_AUTH_TOKEN(74600200, "[MASDK: Import Account] Auth token is invalid"),
    @Deprecated
    IMPORT_ACCOUNT_INVALID_REGION(74600201, "[MASDK: Import Account] Region is invalid"),
    IMPORT_ACCOUNT_UNEXPECTED_ERROR(74600202, "[MASDK: Import Account] Unexpected Error"),
    IMPORT_ACCOUNT_GUEST_SOFT_ACCOUNT_AUTHENTICATION_FAILED(74600203, "[MASDK: Import Account] Soft Account could not be authenticated"),

    ACCOUNT_INFO_SERVICE_ERROR(74600300, "[MASDK: Account Info] Error retrieving account"),
    @Deprecated
    ACCOUNT_INFO_REGION_NOT_FOUND(74600301, "[MASDK: Account Info] Configured Region not found"),

    GEOIP_RETRIEVAL_ERROR(74600400, "[MASDK: GeoIp] Unable to retrieve region"),

    SECURITY_UNABLE_TO_GENERATE_NONCE(74600500, "[MASDK: Security] Unable to generate NONCE"),
    SECURITY_UNABLE_TO_DECRYPT_AUTH_TOKEN(74600501, "[MASDK: Security] Unable to decrypt auth token"),

    CONTINUE_AS_ACCOUNT_NOT_FOUND(74600600, "[MASDK: Continue as] Account not found"),

    WEB_SSO_SERVICE_UNAVAILABLE(74600700, "[MASDK: Web SSO Service] Service unavailable"),
    WEB_SSO_SERVICE_UNABLE_TO_CONSTRUCT_URL(74600701, "[MASDK: Web SSO Service] Unable to construct url"),
    WEB_SSO_SERVICE_UNKNOWN_ERROR(74600702, "[MASDK: Web SSO Service] Unknown error"),
    WEB_SSO_SERVICE_INTERNAL_SERVER_ERROR(74600703, "[MASDK: Web SSO Service] Internal Server Error"),
    WEB_SSO_SERVICE_INVALID_REQUEST(74600704, "[MASDK: Web SSO Service] Invalid Request"),
    WEB_SSO_SERVICE_ACCOUNT_NOT_FOUND(74600705, "[MASDK: Web SSO Service] Account not found"),
    WEB_SSO_SERVICE_INVALID_APPLICATION(74600706, "[MASDK: Web SSO Service] Invalid Application ID"),
    WEB_SSO_SERVICE_INVALID_ACCOUNT_STATUS(74600707, "[MASDK: Web SSO Service] Invalid Account Status"),
    WEB_SSO_SERVICE_INVALID_LOGIN_TOKEN(74600708, "[MASDK: Web SSO Service] Invalid Authentication Token"),
    @Deprecated
    WEB_SSO_SERVICE_NO_REGION_CONFIGURED(74600709, "[MASDK: Web SSO Service] No region configured for provided account"),

    /**
     * Soft account failures run from 74600800 to 74600804, and 74600804 covers a guest ID that is
     * no longer valid rather than a failed creation.
     */
    GUEST_SOFT_ACCOUNT_CREATION_FAILURE(74600800, "[MASDK: Soft Account] Account could not be created"),
    GUEST_SOFT_ACCOUNT_CREATION_DENIED(74600801, "[MASDK: Soft Account] Account creation denied due to restrictions such as access or IP throttling"),
    GUEST_SOFT_ACCOUNT_AUTHENTICATION_FAILED(74600802, "[MASDK: Soft Account] Account could not be authenticated"),
    GUEST_SOFT_ACCOUNT_CREATION_UNEXPECTED_ERROR(74600803, "[MASDK: Soft Account] An unexpected error occurred during soft account creation"),
    GUEST_SOFT_ACCOUNT_INVALID_ID(74600804, "[MASDK: Soft Account] BNET Guest ID is invalid. The soft account may have been healed-up, merged, or deleted."),

    /**
     * Info retrieval and change failures share the 74600900 block, with codes 74600900 and
     * 74600901.
     */
    BATTLETAG_INFO_RETRIEVAL_FAILED(74600900, "[MASDK: BattleTag Info] Failed to retrieve battletag info"),

    BATTLETAG_CHANGE_FAILED(74600901, "[MASDK: BattleTag Change] Request failed"),

    HEALUP_MISSING_BNET_GUEST_ID(74601000, "[MASDK: Healup] The provided soft account does not have a BNET_GUEST_ID"),
    @Deprecated
    HEALUP_REGION_NOT_FOUND(74601001, "[MASDK: Healup] Region not found in supplied SDK configuration"),
    HEALUP_UNABLE_TO_OBTAIN_SSO_TOKEN(74601002, "[MASDK: Healup] Unable to obtain SSO Token for account"),

    ACCOUNT_MERGE_FAILED(74601100, "[MASDK: Account Merge] Merge failed or was interrupted"),
    @Deprecated
    ACCOUNT_MERGE_REGION_NOT_FOUND(74601101, "[MASDK: Account Merge] Region not found in supplied SDK configuration"),
    ACCOUNT_MERGE_UNABLE_TO_OBTAIN_SSO_TOKEN(74601102, "[MASDK: Account Merge] Unable to obtain SSO Token for account"),

    /**
     * The semicolon that ends the constant list has to stay ahead of the fields and constructor
     * below it.
     */
    CHALLENGE_ACCOUNT_NOT_FOUND(74601200, "[MASDK: Challenge] - The account responding to the challenge cannot be found")
    ;

    /**
     * Both fields are final and set once for each constant, so a code and its message cannot be
     * re-paired at runtime.
     */
    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Scans the constants in declaration order and returns the first one whose code equals the
     * argument. For example, 74600501 gives SECURITY_UNABLE_TO_DECRYPT_AUTH_TOKEN.
     */
    public static ErrorCode fromCode(int codeValue) {
        // values() returns a new array on each call, so each lookup is a linear walk over up to
        // all constants.
        for (ErrorCode code : ErrorCode.values()) {
            if (code.code == codeValue) return code;
        }
        // Reached for any integer not listed, such as 0 or a negative number, so callers never get
        // null back.
        return UNKNOWN_ERROR;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
