/*
 * Holds the outcome of one login web flow: which flow ran, whether it succeeded, was canceled or
 * failed, and the data each case carries. Every field is set once in the constructor and never
 * changed. The three factories decide which fields can be non-null. Only success sets the token,
 * account ids, merge status and web error code, and only the error factory sets
 * blzMobileAuthError. All three keep the flow type and the tracking id. Readers branch on the
 * isResultCode checks and the isFrom flow checks.
 */
package com.telravik.mobile.auth.internal.authenticate;

import android.app.Activity;

import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.internal.constants.AuthConstants;
import com.telravik.mobile.auth.internal.utils.ToStringUtils;

/**
 * Outcome of a web login flow. The factories set resultCode to RESULT_OK, RESULT_CANCELED or
 * AuthConstants.ResultCode.ERROR. A code passed to the public constructor that matches none of
 * these makes all three isResultCode checks false.
 */
public class LoginResult {

    private int resultCode;
    /**
     * Null for cancel and error results; only the success factory passes a token.
     */
    private String authToken;
    /**
     * False for cancel and error results; for success it is whatever the caller passed with the
     * token.
     */
    private boolean tokenEncrypted;
    private WebFlowType webFlowType;
    private String accountId;
    private String oldAccountId;
    private String flowTrackingId;
    /**
     * Set only by the success factory, so it is null for cancel and error results.
     */
    private MergeStatus mergeStatus;
    private String webErrorCode;
    /**
     * Set only by the error factory; null for success and cancel results.
     */
    private BlzMobileAuthError blzMobileAuthError;

    public static LoginResult createCancelResult(WebFlowType webFlowType, String flowTrackingId) {
        return new LoginResult(Activity.RESULT_CANCELED, null, false, webFlowType, null, null, null, null, flowTrackingId, null);
    }

    public static LoginResult createErrorResult(BlzMobileAuthError blzMobileAuthError, WebFlowType webFlowType, String flowTrackingId) {
        return new LoginResult(AuthConstants.ResultCode.ERROR, null, false, webFlowType, null, null, null, null, flowTrackingId, blzMobileAuthError);
    }

    public static LoginResult createSuccessResult(String authToken, boolean tokenEncrypted, WebFlowType webFlowType, String accountId, String oldAccountId, MergeStatus mergeStatus, String webErrorCode, String flowTrackingId) {
        return new LoginResult(Activity.RESULT_OK, authToken, tokenEncrypted, webFlowType, accountId, oldAccountId, mergeStatus, webErrorCode, flowTrackingId, null);
    }

    /**
     * mergeStatus and webErrorCode come before flowTrackingId in this parameter list. So the four
     * positional nulls in the cancel and error factories fill accountId, oldAccountId, mergeStatus
     * and webErrorCode, and the tracking id lands in its own slot.
     */
    public LoginResult(int resultCode, String authToken, boolean tokenEncrypted, WebFlowType webFlowType, String accountId, String oldAccountId, MergeStatus mergeStatus, String webErrorCode, String flowTrackingId, BlzMobileAuthError blzMobileAuthError) {
        this.resultCode = resultCode;
        this.authToken = authToken;
        this.tokenEncrypted = tokenEncrypted;
        this.webFlowType = webFlowType;
        this.accountId = accountId;
        this.oldAccountId = oldAccountId;
        this.mergeStatus = mergeStatus;
        this.webErrorCode = webErrorCode;
        this.flowTrackingId = flowTrackingId;
        this.blzMobileAuthError = blzMobileAuthError;
    }

    public boolean isResultCodeOk() {
        return this.resultCode == Activity.RESULT_OK;
    }

    public boolean isResultCodeError() {
        return this.resultCode == AuthConstants.ResultCode.ERROR;
    }

    public boolean isResultCodeCanceled() {
        return this.resultCode == Activity.RESULT_CANCELED;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isTokenEncrypted() {
        return tokenEncrypted;
    }

    /**
     * The three isFrom checks compare the flow type by identity. A null flow type makes each of
     * them false, and at most one of them can be true for any result.
     */
    public boolean isFromChallenge() {
        return webFlowType == WebFlowType.LOGIN_CHALLENGE;
    }

    public boolean isFromHealUp() {
        return webFlowType == WebFlowType.ACCOUNT_HEALUP;
    }

    public boolean isFromMerge() {
        return webFlowType == WebFlowType.ACCOUNT_MERGE;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getOldAccountId() {
        return oldAccountId;
    }

    public MergeStatus getMergeStatus() {
        return mergeStatus;
    }

    public String getWebErrorCode() {
        return webErrorCode;
    }

    public String getFlowTrackingId() {
        return flowTrackingId;
    }

    public WebFlowType getWebFlowType() {
        return webFlowType;
    }

    public BlzMobileAuthError getBlzMobileAuthError() {
        return blzMobileAuthError;
    }

    @Override
    public String toString() {
        // The auth token is left out of the main field string and passed as its own third
        // argument, so ToStringUtils receives the sensitive part apart from the ids and codes.
        return ToStringUtils.convertSensitiveObjectToString(
                "LoginResult",
                "resultCode=" + resultCode + ", tokenEncrypted=" + tokenEncrypted + ", webFlowType=" + webFlowType + ", accountId='" + accountId
                        + "', oldAccountId='" + oldAccountId + "', flowTrackingId='" + flowTrackingId + "', mergeStatus=" + mergeStatus
                        + ", webErrorCode='" + webErrorCode + "', blzMobileAuthError=" + blzMobileAuthError,
                ", authToken='" + authToken + "'"
        );
    }
}
