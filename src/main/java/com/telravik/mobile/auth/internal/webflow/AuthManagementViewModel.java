/*
 * Turns the redirect Uri from a web login into the result Intent for AuthManagementActivity. It
 * parses the Uri into a LoginResult, then branches on cancel, error and flow type. Successful
 * flows decrypt the token, validate it, store or update the account and attach the stored copy to
 * the intent. Every returning path passes through terminateFlow, which sends completion telemetry
 * and clears the saved flow component. resultCode is shared state: completeLogin sets it from the
 * LoginResult, setCompletionError can overwrite it with ERROR, and the activity reads it after
 * completeLogin returns.
 */
package com.telravik.mobile.auth.internal.webflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.telravik.mobile.auth.BuildConfig;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.error.UninitializedException;
import com.telravik.mobile.auth.internal.Result;
import com.telravik.mobile.auth.internal.account.infoservice.AccountInfoUpdater;
import com.telravik.mobile.auth.internal.account.manager.MasdkAccountManager;
import com.telravik.mobile.auth.internal.authenticate.LoginResult;
import com.telravik.mobile.auth.internal.authenticate.MergeStatus;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.constants.AuthConstants;
import com.telravik.mobile.auth.internal.di.ConfigComponent;
import com.telravik.mobile.auth.internal.di.FlowComponent;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;
import com.telravik.mobile.auth.internal.intent.IntentReader;
import com.telravik.mobile.auth.internal.intent.IntentWriter;
import com.telravik.mobile.auth.internal.security.CodeVerifier;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.ClientTelemetrySender;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.FlowStage;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.SharedPrefsUtils;
import com.telravik.mobile.auth.internal.utils.WebCompletionParser;

import java.util.Objects;

public class AuthManagementViewModel implements AuthenticationViewModel {
    public static final String TAG = AuthManagementViewModel.class.getSimpleName();

    private ConfigComponent configComponent;
    /**
     * May be null, since the constructor does not require it; the tracking-ID lookup, switch
     * telemetry, error message and decryption each check for null.
     */
    private FlowComponent flowComponent;
    private AccountInfoUpdater accountInfoUpdater;

    /**
     * Starts as RESULT_OK. completeLogin overwrites it from the LoginResult, and any later
     * setCompletionError forces ERROR.
     */
    private int resultCode = Activity.RESULT_OK;

    /**
     * @param configComponent The ConfigComponent
     * @param flowComponent The FlowComponent
     * @param accountInfoUpdater The AccountInfoUpdater
     */
    public AuthManagementViewModel(@NonNull ConfigComponent configComponent,
                            FlowComponent flowComponent,
                            @NonNull AccountInfoUpdater accountInfoUpdater) {
        this.configComponent = configComponent;
        this.flowComponent = flowComponent;
        this.accountInfoUpdater = accountInfoUpdater;
    }

    /**
     * @return The result code for the web authentication flow.
     */
    @Override
    public int getResultCode() {
        return this.resultCode;
    }

    /**
     * Based on the result of the log in request, this method takes all appropriate action based on
     * the login results (adding/updating an account, surfacing an error) and returns the result intent
     *
     * @param loginData the redirect Uri returned by the web flow.
     */
    @Override
    @NonNull public Intent completeLogin(@NonNull Context context, @NonNull Uri loginData) {
        WebCompletionParser webCompletionParser = new WebCompletionParser(loginData);
        LoginResult loginResult = createLoginResult(webCompletionParser);

        // Set before branching so that setCompletionError in the later steps can still override
        // it, and so that sendCompletionTelemetry sees the current value.
        resultCode = loginResult.getResultCode();

        // For example, if the flow started as HARD_ACCOUNT_LOGIN but the redirect reports
        // ACCOUNT_MERGE, a SWITCH event is sent before any completion event.
        sendFlowSwitchTelemetry(loginResult);

        Intent resultIntent = new Intent();
        IntentWriter intentWriter = new IntentWriter(resultIntent);

        // Cancel is checked first. A cancel result carries no error, so telemetry records a CANCEL
        // event unless resultCode is ERROR.
        if (loginResult.isResultCodeCanceled()) {
            return terminateFlow(context, loginResult, intentWriter, FlowStage.CANCEL);
        } else if (loginResult.isResultCodeError()) {
            // The web error is written straight to the intent without setCompletionError, so
            // resultCode keeps the LoginResult's code; completion telemetry still reports an error
            // because the intent now carries one.
            intentWriter.setMobileAuthError(loginResult.getBlzMobileAuthError());
            return terminateFlow(context, loginResult, intentWriter, FlowStage.COMPLETE);
        } else {
            return getResultIntentForFlowType(context, loginResult, intentWriter);
        }
    }

    private void sendFlowSwitchTelemetry(@NonNull LoginResult loginResult) {
        if (flowComponent == null) {
            return;
        }

        if (!loginResult.getWebFlowType().equals(flowComponent.getWebFlowType())) {
            configComponent.getClientTelemetrySender()
                    .sendEvent(loginResult.getFlowTrackingId(), loginResult.getWebFlowType(), FlowStage.SWITCH);
        }
    }

    @NonNull
    private Intent getResultIntentForFlowType(@NonNull Context context, @NonNull LoginResult loginResult, @NonNull IntentWriter intentWriter) {
        // Five flow types go straight to the account update. Challenge and merge flows run their
        // own checks first and reach updateBlzAccount only if those pass. Any other type, such as
        // UNKNOWN, ends with an AUTH_RESULT_UNKNOWN_FLOW_TYPE error.
        switch (loginResult.getWebFlowType()) {
            case ACCOUNT_HEALUP:
            case SSO:
            case THIRD_PARTYACCOUNT_LOGIN:
            case HARD_ACCOUNT_CREATION:
            case HARD_ACCOUNT_LOGIN:
                return updateBlzAccount(context, loginResult, intentWriter);
            case LOGIN_CHALLENGE:
                return handleLoginChallengeFlowResult(context, loginResult, intentWriter);
            case ACCOUNT_MERGE:
                return handleAccountMergeFlowResult(context, loginResult, intentWriter);
            default:
                setUnknownFlowTypeCompletionError(loginResult, intentWriter);
                return terminateFlow(context, loginResult, intentWriter, FlowStage.COMPLETE);
        }
    }

    private void setUnknownFlowTypeCompletionError(@NonNull LoginResult loginResult, @NonNull IntentWriter intentWriter) {
        String previousFlowType = WebFlowType.UNKNOWN.getValue();
        if (flowComponent != null) {
            // Falls back to UNKNOWN's value when either the flow component or its flow type is
            // null, so the message always names two types.
            previousFlowType = flowComponent.getWebFlowType() == null ? WebFlowType.UNKNOWN.getValue() : flowComponent.getWebFlowType().getValue();
        }
        String error = String.format("Unknown flow type! Previous flow type was %s; new flow type is %s", previousFlowType, loginResult.getWebFlowType().getValue());
        Logger.error(TAG, error);
        BlzMobileAuthException sourceException = new BlzMobileAuthException(error);
        setCompletionError(BlzMobileAuthErrorFactory.create(ErrorCode.AUTH_RESULT_UNKNOWN_FLOW_TYPE, sourceException), intentWriter);
    }

    /**
     * Handles the generic flow completion step of updating the BlzAccount and setting it on the
     * result intent
     */
    @NonNull
    private Intent updateBlzAccount(@NonNull Context context, @NonNull LoginResult loginResult, @NonNull IntentWriter intentWriter) {
        Logger.verbose(TAG, "[completeLogin] %s", loginResult.toString());

        // The token is decrypted before validation. An encrypted token with a null flowComponent
        // fails here with UNKNOWN_ERROR.
        Result<String> tokenResultData = getDecryptedToken(loginResult);

        if (!tokenResultData.isSuccessful()) {
            Logger.warn(TAG, "[completeLogin] Token Decryption failed");
            setCompletionError(tokenResultData.getError(), intentWriter);
            return terminateFlow(context, loginResult, intentWriter, FlowStage.COMPLETE);
        }

        String token = tokenResultData.getData();
        // Validation looks at the token held by the LoginResult, not at the decrypted value. On
        // failure the error is already on the intent and no account is attached, but the flow
        // still ends at the COMPLETE stage.
        if (isValidLoginResult(loginResult, intentWriter)) {
            BlzAccount blzAccount = buildBlzAccount(loginResult, token);
            BlzAccount storedAccount = storeBlzAccount(blzAccount, loginResult);
            intentWriter.setBlzAccount(storedAccount);
        } else {
            Logger.warn(TAG, "[completeLogin] LoginResult was invalid");
        }

        return terminateFlow(context, loginResult, intentWriter, FlowStage.COMPLETE);
    }

    @NonNull
    private Intent handleLoginChallengeFlowResult(@NonNull Context context, @NonNull LoginResult loginResult, @NonNull IntentWriter intentWriter) {
        // The challenge is accepted only if the account ID is already stored. The redirect's token
        // is then replaced by the stored account's token.
        LoginResult validatedLoginResult = validateChallengeAccount(loginResult);

        if (validatedLoginResult.isResultCodeError()) {
            setCompletionError(validatedLoginResult.getBlzMobileAuthError(), intentWriter);
            return terminateFlow(context, validatedLoginResult, intentWriter, FlowStage.COMPLETE);
        } else {
            return updateBlzAccount(context, validatedLoginResult, intentWriter);
        }
    }

    @NonNull
    private Intent handleAccountMergeFlowResult(@NonNull Context context,
                                                @NonNull LoginResult loginResult,
                                                @NonNull IntentWriter intentWriter) {
        // On success the old account has already been removed, before updateBlzAccount stores the
        // merged account.
        Result<Boolean> mergeResult = handleMergeResult(loginResult);
        if (!mergeResult.isSuccessful()) {
            setCompletionError(mergeResult.getError(), intentWriter);
            return terminateFlow(context, loginResult, intentWriter, FlowStage.COMPLETE);
        } else {
            return updateBlzAccount(context, loginResult, intentWriter);
        }
    }

    private LoginResult createLoginResult(@NonNull WebCompletionParser webCompletionParser) {
        String authToken = webCompletionParser.getToken();
        String accountId = webCompletionParser.getAccountId();
        String oldAccountId = webCompletionParser.getOldAccountId();
        WebFlowType webFlowType = webCompletionParser.getWebFlowType();
        MergeStatus mergeStatus = webCompletionParser.getMergeStatus();
        String flowTrackingId = getFlowTrackingId(webCompletionParser);
        String webErrorCode = webCompletionParser.getErrorCode();
        boolean isTokenEncrypted = webCompletionParser.isEncrypted();
        boolean isCancelled = webCompletionParser.isCancelled();

        // Either a CANCEL merge status or the cancel flag produces a cancel result, which keeps
        // only the flow type and tracking ID and drops the token and account IDs.
        LoginResult loginResult = (mergeStatus == MergeStatus.CANCEL || isCancelled)
                ? LoginResult.createCancelResult(webFlowType, flowTrackingId)
                : LoginResult.createSuccessResult(
                authToken,
                isTokenEncrypted,
                webFlowType,
                accountId,
                oldAccountId,
                mergeStatus,
                webErrorCode,
                flowTrackingId);

        if (mergeStatus == MergeStatus.CANCEL || isCancelled) {
            Logger.warn(TAG, "Flow Cancelled");
        }

        return loginResult;
    }

    private LoginResult validateChallengeAccount(@NonNull LoginResult loginResult) {
        Logger.verbose(TAG, "[validateChallengeAccount]");
        try {
            MasdkAccountManager masdkAccountManager = configComponent.getMasdkAccountManager();
            BlzAccount challengeAccount = masdkAccountManager.getBlzAccountById(loginResult.getAccountId());
            BlzAccount authenticatedAccount = masdkAccountManager.getAuthenticatedAccount();

            // A mismatch is only logged; the challenge still succeeds as long as the account
            // exists locally.
            if (!Objects.equals(challengeAccount, authenticatedAccount)) {
                Logger.warn(TAG, "[validateChallengeAccount] Login Result for account (%s) did not match the currently authenticated account (%s)", loginResult.getAccountId(), authenticatedAccount);
            }

            if (challengeAccount == null) {
                Logger.verbose(TAG, "[validateChallengeAccount] no account found for ID %s", loginResult.getAccountId());
                BlzMobileAuthError error = BlzMobileAuthErrorFactory.create(ErrorCode.CHALLENGE_ACCOUNT_NOT_FOUND);
                return LoginResult.createErrorResult(error, loginResult.getWebFlowType(), loginResult.getFlowTrackingId());
            } else {
                return LoginResult.createSuccessResult(
                        challengeAccount.getAuthToken(),
                        false, // the stored token is plain text, whatever the redirect says
                        loginResult.getWebFlowType(),
                        loginResult.getAccountId(),
                        loginResult.getOldAccountId(),
                        loginResult.getMergeStatus(),
                        loginResult.getWebErrorCode(),
                        loginResult.getFlowTrackingId());
            }
        } catch (UninitializedException e) {
            Logger.verbose(TAG, "[validateChallengeAccount] Unable to retrieve account manager from sdk component, sdk uninitialized");
            BlzMobileAuthException sourceException = new BlzMobileAuthException(e);
            BlzMobileAuthError error = BlzMobileAuthErrorFactory.create(ErrorCode.UNKNOWN_ERROR, sourceException);
            return LoginResult.createErrorResult(error, loginResult.getWebFlowType(), loginResult.getFlowTrackingId());
        }
    }

    @NonNull
    private String getFlowTrackingId(@NonNull WebCompletionParser webCompletionParser) {
        String remoteFlowTrackingId = webCompletionParser.getFlowTrackingId();
        String localFlowTrackingId = flowComponent == null ? "" : flowComponent.getFlowTrackingId();
        // Worked cases: remote "" and local "abc" gives "abc"; remote "xyz" and local "abc" gives
        // "xyz". With no flowComponent the local value is "", so the remote value is used.
        if (!remoteFlowTrackingId.equals(localFlowTrackingId)) {
            Logger.warn(TAG, "Flow Tracking ID mismatch: \nLocal flowTrackingId=%s \nRemote flowTrackingId=%s", localFlowTrackingId, remoteFlowTrackingId);
            return remoteFlowTrackingId.isEmpty() ? localFlowTrackingId : remoteFlowTrackingId;
        }

        return remoteFlowTrackingId;
    }

    private Intent terminateFlow(@NonNull Context context,
                                 @NonNull LoginResult loginResult,
                                 @NonNull IntentWriter intentWriter,
                                 @NonNull FlowStage flowStage) {
        Logger.verbose(TAG, "[terminateFlow] FlowStage=%s, IntentResult=%s, extras=%s", flowStage.getValue(), intentWriter.getIntent(), intentWriter.getIntent().getExtras());

        // Telemetry must run before the flow component is cleared on the next line.
        sendCompletionTelemetry(loginResult, intentWriter.getIntent(), flowStage);

        // Runs on every terminating path, so the stored flow component is cleared whether the flow
        // succeeded, failed or was canceled.
        SharedPrefsUtils.clearFlowComponent(context);
        return intentWriter.getIntent();
    }

    private Result<String> getDecryptedToken(@NonNull LoginResult loginResult) {
        // Unencrypted tokens pass through unchanged, including empty ones; emptiness is checked
        // later by isValidLoginResult.
        return loginResult.isTokenEncrypted() ? decrypt(loginResult.getAuthToken()) : Result.data(loginResult.getAuthToken());
    }

    private BlzAccount buildBlzAccount(@NonNull LoginResult loginResult, @NonNull String token) {
        // Defaults to the configured environment. For challenge results, when the authenticated
        // account has a non-empty region ID, the stored account's environment is used instead, or
        // fromRegionId("") if that account is not found.
        EnvironmentType environmentType = configComponent.getConfig().getEnvironment().getEnvironmentType();
        if (loginResult.isFromChallenge() && !getRegionIdFromLocalAccount().isEmpty()) {
            environmentType = getEnvironmentTypeForAccount(loginResult.getAccountId(), "");
        }

        return new BlzAccount.Builder()
                .setAccountId(loginResult.getAccountId())
                .setAuthToken(token)
                .setVersion(BuildConfig.VERSION_NAME)
                .setRegionId("")
                .setEnvironmentType(environmentType)
                .setSchemaVersion(AuthConstants.CURRENT_ACCOUNT_SCHEMA_VERSION)
                .build();
    }
    /**
     * Handles account storage and retrieval. In the cases where an account is already stored
     * (re-authentication, healup, different ways of logging existing accounts back in) we update the account
     * with the latest values.
     *
     * @param blzAccount the {@link BlzAccount} to store
     * @return The most recent version of the {@link BlzAccount} in the database
     */
    private BlzAccount storeBlzAccount(@NonNull BlzAccount blzAccount, @NonNull LoginResult loginResult) {
        BlzAccount storedAccount = blzAccount;

        MasdkAccountManager masdkAccountManager = configComponent.getMasdkAccountManager();
        // Challenge flows skip login because validateChallengeAccount already required the account
        // to be stored.
        if (!loginResult.isFromChallenge()) {
            masdkAccountManager.login(storedAccount, true);
        }
        //If healup zap cached guest ids
        if (loginResult.isFromHealUp()) {
            masdkAccountManager.invalidateBnetGuestIdByAccountId(storedAccount.getAccountId());
        }

        //update the account with the latest version from the db
        BlzAccount latestStoredAccount = masdkAccountManager.getBlzAccountById(storedAccount.getAccountId());
        if (latestStoredAccount != null) {
            storedAccount = latestStoredAccount;
        }
        accountInfoUpdater.updateAccountInfo(storedAccount, null);

        return storedAccount;
    }

    private void sendCompletionTelemetry(LoginResult loginResult, Intent intent, FlowStage flowStage) {
        ClientTelemetrySender clientTelemetrySender = configComponent.getClientTelemetrySender();
        IntentReader intentReader = new IntentReader(intent);
        // The error branch runs when resultCode is ERROR or the intent carries an error. If
        // resultCode is ERROR but the intent has no error, UNKNOWN_ERROR is reported.
        if (resultCode == AuthConstants.ResultCode.ERROR || intentReader.hasMobileAuthError()) {
            BlzMobileAuthError error = intentReader.getMobileAuthError();
            error = (error == null) ? BlzMobileAuthErrorFactory.create(ErrorCode.UNKNOWN_ERROR) : error;
            clientTelemetrySender.sendError(loginResult.getFlowTrackingId(), loginResult.getWebFlowType(), error);
        } else {
            clientTelemetrySender.sendEvent(loginResult.getFlowTrackingId(), loginResult.getWebFlowType(), flowStage);
        }
    }

    /**
     * Checks the merge status for errors, and returns an appropriate
     * Result, which is determined by the {@link MergeStatus}.
     *
     * @param loginResult the result of the login request
     */
    private Result<Boolean> handleMergeResult(@NonNull LoginResult loginResult) {
        MergeStatus mergeStatus = loginResult.getMergeStatus();
        String oldAccountId = loginResult.getOldAccountId();

        // A merge redirect without a status is reported as ACCOUNT_MERGE_FAILED with no source
        // exception.
        if (mergeStatus == null) {
            Logger.error(TAG, "[completeLogin] Merge result missing mergeStatus");
            BlzMobileAuthError authError = BlzMobileAuthErrorFactory.create(ErrorCode.ACCOUNT_MERGE_FAILED);
            return Result.error(authError);
        }

        if (mergeSucceeded(mergeStatus)) {
            // The old account is removed only on SUCCESS, before the new account is stored.
            configComponent.getMasdkAccountManager().removeAccountById(oldAccountId, null);
            return Result.data(true);
        } else {
            Logger.error(TAG, "[completeLogin] Merge Failed: Service returned an error");
            // Any other non-null status fails, and the web error code from the redirect is wrapped
            // as the source exception.
            BlzMobileAuthException sourceException = new BlzMobileAuthException(loginResult.getWebErrorCode());
            BlzMobileAuthError authError = BlzMobileAuthErrorFactory.create(ErrorCode.ACCOUNT_MERGE_FAILED, sourceException);
            return Result.error(authError);
        }
    }

    private boolean mergeSucceeded(MergeStatus status) {
        // Calling equals on the constant makes a null status simply return false.
        return MergeStatus.SUCCESS.equals(status);
    }

    /**
     * Helper method to get region id of the currently authenticated account. Returns empty string if there is no
     * authenticated account.
     *
     * @return the region id of the authenticated account
     */
    private String getRegionIdFromLocalAccount() {
        BlzAccount account = configComponent.getMasdkAccountManager().getAuthenticatedAccount();
        // Returns "" only when there is no authenticated account; otherwise the account's own
        // region ID is returned as is.
        return (account == null) ? "" : account.getRegionId();
    }

    private EnvironmentType getEnvironmentTypeForAccount(@NonNull String accountId, @NonNull String regionId) {
        MasdkAccountManager masdkAccountManager = configComponent.getMasdkAccountManager();

        BlzAccount account = masdkAccountManager.getBlzAccountById(accountId);
        // A stored account supplies its own environment. Otherwise the given region ID is
        // converted, and the only caller passes "".
        return account == null ? EnvironmentType.fromRegionId(regionId) : account.getEnvironmentType();
    }

    private Result<String> decrypt(@NonNull String authToken) {
        // Decryption needs the code verifier held by the flow component, so a null component
        // yields UNKNOWN_ERROR.
        if (flowComponent == null) {
            BlzMobileAuthException sourceException = new BlzMobileAuthException("Unable to decrypt auth token: WebFlowComponent was null");
            BlzMobileAuthError error = BlzMobileAuthErrorFactory.create(ErrorCode.UNKNOWN_ERROR, sourceException);
            Logger.error(TAG, error.toString());
            return Result.error(error);
        }

        CodeVerifier codeVerifier = flowComponent.getCodeVerifier();
        try {
            String decryptedToken = codeVerifier.decrypt(authToken);
            return Result.data(decryptedToken);
        } catch (Exception e) {
            Logger.error(TAG, "Unable to decrypt auth token", e);
            BlzMobileAuthException sourceException = new BlzMobileAuthException(e);
            BlzMobileAuthError error = BlzMobileAuthErrorFactory.create(ErrorCode.SECURITY_UNABLE_TO_DECRYPT_AUTH_TOKEN, sourceException);
            return Result.error(error);
        }
    }

    private boolean isValidLoginResult(@NonNull LoginResult loginResult, @NonNull IntentWriter intentWriter) {
        // The token is checked before the account ID, so when both are missing only
        // AUTH_RESULT_MISSING_AUTH_TOKEN is reported.
        if (TextUtils.isEmpty(loginResult.getAuthToken())) {
            setCompletionError(ErrorCode.AUTH_RESULT_MISSING_AUTH_TOKEN, intentWriter);
            return false;
        }

        if (TextUtils.isEmpty(loginResult.getAccountId())) {
            setCompletionError(ErrorCode.AUTH_RESULT_MISSING_ACCOUNT_ID, intentWriter);
            return false;
        }

        return true;
    }

    private void setCompletionError(@NonNull ErrorCode errorCode, @NonNull IntentWriter intentWriter) {
        setCompletionError(BlzMobileAuthErrorFactory.create(errorCode), intentWriter);
    }

    private void setCompletionError(@NonNull BlzMobileAuthError error, @NonNull IntentWriter intentWriter) {
        // Setting ERROR here is what makes getResultCode report an error to the activity, and it
        // switches completion telemetry to sendError.
        resultCode = AuthConstants.ResultCode.ERROR;
        intentWriter.setMobileAuthError(error);
        Logger.error(TAG, "[setCompletionError] %s", error);
    }
}
