package com.telravik.mobile.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.ImportAccount;
import com.telravik.mobile.auth.account.OnImportCompleteListener;
import com.telravik.mobile.auth.account.manager.OnAccountManagerCompleteListener;
import com.telravik.mobile.auth.account.manager.OnAccountRemovedListener;
import com.telravik.mobile.auth.account.softaccount.SoftAccountId;
import com.telravik.mobile.auth.battletag.BattleTagChangeListener;
import com.telravik.mobile.auth.battletag.BattleTagInfoListener;
import com.telravik.mobile.auth.environment.Environment;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.error.UninitializedException;
import com.telravik.mobile.auth.geoip.GeoIpListener;
import com.telravik.mobile.auth.internal.CallbackManagerImpl;
import com.telravik.mobile.auth.internal.Result;
import com.telravik.mobile.auth.internal.account.infoservice.AccountInfoUpdater;
import com.telravik.mobile.auth.internal.account.infoservice.AccountInfoUpdaterImpl;
import com.telravik.mobile.auth.internal.account.infoservice.BlzAccountInfoService;
import com.telravik.mobile.auth.internal.account.manager.BlzAccountManager;
import com.telravik.mobile.auth.internal.account.manager.BlzLocalAccountStore;
import com.telravik.mobile.auth.internal.account.manager.BlzSharedAccountStore;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.battletag.BattleTagService;
import com.telravik.mobile.auth.internal.constants.AuthConstants;
import com.telravik.mobile.auth.internal.di.ConfigComponent;
import com.telravik.mobile.auth.internal.di.FlowComponent;
import com.telravik.mobile.auth.internal.di.SdkComponent;
import com.telravik.mobile.auth.internal.di.UninitializedWebFlowComponent;
import com.telravik.mobile.auth.internal.di.WebFlowComponent;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorExceptionWrapper;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;
import com.telravik.mobile.auth.internal.error.HttpResponseException;
import com.telravik.mobile.auth.internal.geoip.GeoIpService;
import com.telravik.mobile.auth.internal.geoip.GeoIpServiceImpl;
import com.telravik.mobile.auth.internal.intent.IntentReader;
import com.telravik.mobile.auth.internal.packagevalidator.PackageValidator;
import com.telravik.mobile.auth.internal.security.TassadarCodeVerifier;
import com.telravik.mobile.auth.internal.softaccount.SoftAccountAuthValue;
import com.telravik.mobile.auth.internal.softaccount.SoftAccountAuthValueListener;
import com.telravik.mobile.auth.internal.softaccount.SoftAccountService;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.FlowStage;
import com.telravik.mobile.auth.internal.utils.ChallengeUrlUtils;
import com.telravik.mobile.auth.internal.utils.ChromeTabUtil;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.RetrofitUtil;
import com.telravik.mobile.auth.internal.utils.SharedPrefsUtils;
import com.telravik.mobile.auth.internal.utils.SystemTimeSource;
import com.telravik.mobile.auth.internal.utils.UrlUtils;
import com.telravik.mobile.auth.internal.utils.UserAgentFactory;
import com.telravik.mobile.auth.internal.utils.Validate;
import com.telravik.mobile.auth.internal.webflow.AuthManagementActivity;
import com.telravik.mobile.auth.internal.websso.WebSsoResponseHandler;
import com.telravik.mobile.auth.internal.websso.WebSsoService;
import com.telravik.mobile.auth.internal.websso.WebSsoServiceImpl;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;

import retrofit2.Response;

/**
 * The Authentication SDK starter class.
 *
 * MobileAuth allows developers to perform authentication for Battle.Net user accounts.
 *
 *
 *
 * The SDK should be initialized by first creating an {@link MobileAuthConfig} with the desired configuration
 *
 * followed by calling {@link #init(Context, MobileAuthConfig)}
 *
 *
 *
 * After the SDK is initialized, you can begin to authenticate the user with an instance of the Blizzard account.
 *
 * This can be achieved by launching one of the following authentication flows:
 *
 * <ul>
 *
 * <li> {@link #startAuthenticationFlow(Activity)}
 *
 * <li> {@link #startCreateAccountFlow(Activity)}
 *
 * <li> {@link #startHealUpFlow(Activity, BlzAccount)}
 *
 * </ul>
 *
 * Tracking authentication history:
 *
 * <ul>
 *
 * <li> {@link #getAllAccounts()}
 *
 * <li> {@link #getAccountById(String)}
 *
 * <li> {@link #getSoftAccounts()}
 *
 * </ul>
 *
 * Assigning an active account:
 *
 * <ul>
 *
 * <li> {@link #setAuthenticatedAccount(String, OnAuthenticatedAccountSetListener)}
 *
 * <li> {@link #getAuthenticatedAccount()}
 *
 * </ul>
 */
public final class MobileAuth {
    private static final String TAG = MobileAuth.class.getSimpleName();

    private static final String ERROR_MESSAGE_FLOW_IN_PROGRESS = "Flow is already in progress.";

    /**
     * True from initWebFlow until a result reaches onActivityResult. It blocks a second flow from
     * starting in the meantime.
     */
    private boolean isFlowInProgress;

    private boolean isInit;

    private SdkComponent sdkComponent;

    private ConfigComponent configComponent;

    /**
     * Null between flows. It is set by initWebFlow and restored lazily by getFlowComponent.
     */
    private FlowComponent flowComponent;

    private CallbackManager callbackManager;

    private PackageValidator packageValidator;


    private MobileAuth() {
        // Built eagerly, so getSdkComponent works before init, unlike the config component.
        sdkComponent = new SdkComponent();
    }

    /**
     * Retrieve the singleton instance of the MobileAuth SDK.
     *
     * @return The singleton instance of the MobileAuth SDK
     */
    public static MobileAuth getInstance() {
        return LazyHolder.MOBILE_AUTH_INSTANCE;
    }


    /**
     * Get the FlowComponent
     *
     * @param context used to restore the saved FlowComponent
     * @return Return the FlowComponent
     */
    public FlowComponent getFlowComponent(Context context) {
        // Without a context the saved flow cannot be restored
        if (context == null) {
            // A null context replaces any flow component already in memory, not just a missing
            // one, so a running flow's verifier and tracking id are lost here.
            flowComponent = new UninitializedWebFlowComponent();
        }

        // Falls back to the copy initWebFlow saved to shared preferences when the in-memory
        // component is null.
        if (flowComponent == null) {
            flowComponent = SharedPrefsUtils.restoreFlowComponent(context);
        }
        return flowComponent;
    }

    /**
     * Retrieve the SdkComponent to locate instances of the internal, single-scoped objects
     * that live for the life of the SDK all the time.
     *
     * @return an SdkComponent
     */
    public SdkComponent getSdkComponent() {
        return sdkComponent;
    }

    /**
     * Retrieve the ConfigComponent to locate instances of the internal, single-scoped objects
     * whose inputs include runtime configuration.
     *
     * @return a ConfigComponent
     */
    public ConfigComponent getConfigComponent() {
        // configComponent is null until init. This check turns that state into
        // UninitializedException.
        checkInit();
        return configComponent;
    }

    /**
     * Retrieve the {@link MobileAuthConfig} that was used to configure the MobileAuth SDK.
     *
     * @return the MobileAuthConfig that was used to configure the SDK, or null if the SDK is unconfigured
     */
    @Nullable
    public MobileAuthConfig getConfig() {
        // The uninitialized state is turned into a null return instead of an exception.
        try {
            return getConfigComponent().getConfig();
        } catch (UninitializedException e) {
            return null;
        }
    }

    /**
     * Registers a CallbackManager to receive incoming activity results.
     *
     * @param callbackManager         a callback manager that will receive the Activity result corresponding to the SDK request
     * @param authenticationFlowListener an {@link AuthenticationFlowListener} to receive flow results when available
     * @see #init(Context, MobileAuthConfig)
     */
    public void registerAuthFlowListener(CallbackManager callbackManager,
                                         AuthenticationFlowListener authenticationFlowListener) {
        Logger.info(TAG, "[registerAuthFlowListener]");

        // Only the SDK's own implementation is accepted, since registration goes through the
        // CallbackManagerImpl cast below.
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new IllegalArgumentException(
                    "CallbackManager should be created using CallbackManager.Factory.create()");
        }

        // Kept so sendWebFlowError can route early errors through the same listener as web flow
        // results.
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager)
                .registerAuthListener((requestCode, resultCode, data) ->
                        onActivityResult(requestCode, resultCode, data, authenticationFlowListener)
                );
    }

    /**
     * Initializes the SDK for use.
     * Should be called before attempting to use the SDK.
     *
     * @param context         Application context. See {@link Context#getApplicationContext}
     * @param mobileAuthConfig A {@link MobileAuthConfig} containing configuration parameters for the MobileAuth SDK.
     */
    public void init(Context context, MobileAuthConfig mobileAuthConfig) {
        // Created once and reused on later init calls.
        if (packageValidator == null) {
            packageValidator = new PackageValidator();
        }
        // The validated account type feeds both the shared account store and the config component.
        String accountType = packageValidator.validateAccountType(context);
        BlzLocalAccountStore blzLocalAccountStore = new BlzLocalAccountStore(context);
        BlzSharedAccountStore blzSharedAccountStore = new BlzSharedAccountStore(context,
                mobileAuthConfig, accountType);
        BlzAccountManager blzAccountManager = new BlzAccountManager(blzLocalAccountStore,
                blzSharedAccountStore, mobileAuthConfig,
                new SystemTimeSource());
        ConfigComponent configComponent = new ConfigComponent(context, blzAccountManager,
                mobileAuthConfig, accountType);
        // init may be called again. Each call replaces the config component and runs postInit
        // again.
        init(accountType, mobileAuthConfig, configComponent);
    }

    /**
     * Starts the user through the login flow.
     * <p>
     * When a user authenticates through the authentication flow, the resulting {@link BlzAccount}
     * will be available using the {@link AuthenticationFlowListener#onAuthenticated(BlzAccount)} method.
     */
    public void startAuthenticationFlow(Activity activity) {
        Logger.info(TAG, "[startAuthenticationFlow] initiated");
        checkInit();

        if (isFlowInProgress) {
            Logger.error(TAG, "[startAuthenticationFlow] %s", ERROR_MESSAGE_FLOW_IN_PROGRESS);
            return;
        }
        initWebFlow(activity, WebFlowType.HARD_ACCOUNT_LOGIN);

        MobileAuthConfig mobileAuthConfig = getConfigComponent().getConfig();
        String createAuthRedirectUrl = createAuthRedirectUrl(mobileAuthConfig);

        // OkHttp writes a null value as a bare name, so "ca" appears in the query with no "=".
        Uri loginUri = Uri.parse(addCommonFlowQueryParameters(activity, mobileAuthConfig,
                mobileAuthConfig.getEnvironment().getLoginUrl())
                .addPathSegment("login")
                .addQueryParameter("ca", null)
                .addQueryParameter("ref", createAuthRedirectUrl)
                .build()
                .toString());
        launchWebFlow(activity, loginUri);
    }

    /**
     * Starts the user through the Challenge flow for completing multi-factor authentication.
     * <p>
     * When a user authenticates through the multi-factor authentication flow, the resulting {@link BlzAccount}
     * will be available using the {@link AuthenticationFlowListener#onAuthenticated(BlzAccount)} method.
     *
     * @param activity The Activity that will receive the authentication callback result.
     */
    public void startChallengeFlow(Activity activity, String challengeUrl) {
        Logger.info(TAG, "[startChallengeFlow] challengeUrl=%s", challengeUrl);
        checkInit();

        // An empty URL is rejected before the in-progress check and before initWebFlow, so no flow
        // starts, no telemetry is sent and the listener hears nothing.
        if (TextUtils.isEmpty(challengeUrl)) {
            Logger.error(TAG, "[startChallengeFlow] Challenge URL must not be empty");
            return;
        }

        if (isFlowInProgress) {
            Logger.error(TAG, "[startChallengeFlow] %s", ERROR_MESSAGE_FLOW_IN_PROGRESS);
            return;
        }
        initWebFlow(activity, WebFlowType.LOGIN_CHALLENGE);

        // Parsing happens after initWebFlow, so a bad URL is reported through sendWebFlowError,
        // which also ends the flow that was just started.
        HttpUrl httpUrl = HttpUrl.parse(challengeUrl);

        if (httpUrl == null) {
            sendWebFlowError(
                    BlzMobileAuthErrorFactory.create(ErrorCode.UNKNOWN_ERROR, new BlzMobileAuthException("Unable to parse Challenge URL")));
            return;
        }

        MobileAuthConfig mobileAuthConfig = getConfigComponent().getConfig();
        String createAuthRedirectUrl = createAuthRedirectUrl(mobileAuthConfig);
        // The common parameters are added to the challenge URL itself, and then its redirect
        // parameter is pointed at this app's redirect URL.
        HttpUrl updatedHttpUrl = addCommonFlowQueryParameters(activity, mobileAuthConfig, httpUrl)
                .build();
        HttpUrl.Builder httpUrlBuilder = ChallengeUrlUtils
                .updateROrUpsertRefQueryParams(updatedHttpUrl, createAuthRedirectUrl);
        // The prepared challenge URL is nested as the "ref" value of the environment's
        // login/logout URL. The user is first logged out there and then sent on to the challenge.
        httpUrl =
                mobileAuthConfig.getEnvironment().getLoginUrl().newBuilder()
                        .addPathSegment("login")
                        .addPathSegment("logout")
                        .addQueryParameter("ref", httpUrlBuilder.build().toString())
                        .build();
        Uri loginUri = Uri.parse(httpUrl.toString());
        launchWebFlow(activity, loginUri);
    }

    /**
     * Starts the user through the create Blizzard account flow.
     * <p>
     * When a user authenticates through the create Blizzard account flow, the resulting {@link BlzAccount}
     * will be available using the {@link AuthenticationFlowListener#onAuthenticated(BlzAccount)} method.
     */
    public void startCreateAccountFlow(Activity activity) {
        Logger.info(TAG, "[startCreateAccountFlow]");
        checkInit();

        if (isFlowInProgress) {
            Logger.error(TAG, "[startCreateAccountFlow] %s", ERROR_MESSAGE_FLOW_IN_PROGRESS);
            return;
        }
        initWebFlow(activity, WebFlowType.HARD_ACCOUNT_CREATION);

        MobileAuthConfig mobileAuthConfig = getConfigComponent().getConfig();
        String createAuthRedirectUrl = createAuthRedirectUrl(mobileAuthConfig);

        // The redirect is added as already encoded, so percent escapes in it are kept rather than
        // encoded again. "logout" is added as a bare name.
        Uri createAccountUri = Uri.parse(addCommonFlowQueryParameters(activity, mobileAuthConfig,
                mobileAuthConfig.getEnvironment().getAccountCreationUrl())
                .addPathSegment("creation")
                .addEncodedQueryParameter("r", createAuthRedirectUrl)
                .addQueryParameter("logout", null)
                .build()
                .toString());
        launchWebFlow(activity, createAccountUri);
    }

    /**
     * Starts the create hard/regular Blizzard account flow for linking a soft account
     * to a hard account.
     * <p>
     * When a user authenticates through the heal up account flow, the resulting {@link
     * BlzAccount} will be available using the {@link AuthenticationFlowListener#onAuthenticated(BlzAccount)} method.
     * <p>
     * This method will call #generateSingleUseSsoUrl, to add the SSO token to this request.
     */
    public void startHealUpFlow(Activity activity, BlzAccount softAccount) {
        Logger.info(TAG, "[startHealUpFlow] %s", softAccount.toString());
        checkInit();

        if (isFlowInProgress) {
            Logger.error(TAG, "[startHealUpFlow] %s", ERROR_MESSAGE_FLOW_IN_PROGRESS);
            return;
        }
        initWebFlow(activity, WebFlowType.ACCOUNT_HEALUP);

        SoftAccountId softAccountId = softAccount.getSoftAccountId();
        // Validation runs after initWebFlow, so a missing guest id reaches the listener as
        // HEALUP_MISSING_BNET_GUEST_ID via the callback path, which also clears the in-progress
        // flag.
        if (!softAccount.isSoftAccount() || softAccountId == null || TextUtils
                .isEmpty(softAccountId.getBnetGuestId())) {
            sendWebFlowError(
                    BlzMobileAuthErrorFactory.create(ErrorCode.HEALUP_MISSING_BNET_GUEST_ID));
            return;
        }

        HttpUrl accountCreationUrl = getConfigComponent().getConfig().getEnvironment().getAccountCreationUrl();

        MobileAuthConfig mobileAuthConfig = getConfigComponent().getConfig();
        String createAuthRedirectUrl = createAuthRedirectUrl(mobileAuthConfig);

        String destUrl = addCommonFlowQueryParameters(activity, mobileAuthConfig, accountCreationUrl)
                .addQueryParameter("embedded", Boolean.TRUE.toString())
                .addPathSegments("creation/completion")
                .addEncodedQueryParameter("r", createAuthRedirectUrl).build()
                .toString();

        // The web flow is launched only once the SSO URL arrives asynchronously. Until then the
        // flow stays marked in progress.
        generateSingleUseSsoUrl(softAccount, destUrl, new WebSsoUrlListener() {

            @Override
            public void onWebSsoUrlReady(String ssoUrl) {
                Logger.verbose(TAG, "[startHealUpFlow] %s", "Web SSO succeeded, launching web flow");
                launchWebFlow(activity, Uri.parse(ssoUrl));
            }

            @Override
            public void onError(BlzMobileAuthError mobileAuthError) {
                // The underlying SSO error is kept only as JSON inside the new exception. The
                // listener sees HEALUP_UNABLE_TO_OBTAIN_SSO_TOKEN.
                sendWebFlowError(BlzMobileAuthErrorFactory
                        .create(ErrorCode.HEALUP_UNABLE_TO_OBTAIN_SSO_TOKEN,
                                new BlzMobileAuthException(mobileAuthError.toJson())));
            }
        });
    }

    /**
     * Starts the merge account flow. This should be used only when there has been a conflict between two accounts and a merge of *source* account into *destination* account is required.
     * Will not start a merge summary.
     *
     * @param activity    The Activity that will receive the {@link AuthenticationFlowListener} callback.
     * @param sourceAccount The {@link BlzAccount} that will be merged to the one that will be logged in separately via the existing or new credentials user provides.
     */
    public void startMergeFlow(Activity activity, BlzAccount sourceAccount) {
        startMergeFlow(activity, sourceAccount, false);
    }

    /**
     * Starts the merge account flow. This should be used only when there has been a conflict between two accounts and a merge of *source* account into *destination* account is required.
     *
     * @param activity     The Activity that will receive the authentication callback result.
     * @param sourceAccount  The {@link BlzAccount} that will be merged to the one that will be logged in separately via the existing or new credentials user provides.
     * @param mergeSummary Set to true to show the summary of merge display before the actual merge. Set to false to start merge account flow immediately.
     */
    public void startMergeFlow(Activity activity, BlzAccount sourceAccount, boolean mergeSummary) {
        Logger.info(TAG, "[startMergeFlow] %s", sourceAccount.toString());
        checkInit();

        if (isFlowInProgress) {
            Logger.error(TAG, "[startMergeFlow] %s", ERROR_MESSAGE_FLOW_IN_PROGRESS);
            return;
        }
        initWebFlow(activity, WebFlowType.ACCOUNT_MERGE);

        generateSingleUseSsoToken(sourceAccount, new WebSsoTokenListener() {

            @Override
            public void onWebSsoToken(String accountToken) {
                Logger.verbose(TAG, "[startMergeFlow] %s", "Web SSO succeeded, launching web flow");
                HttpUrl accountCreationUrl = getConfigComponent().getConfig().getEnvironment()
                        .getAccountCreationUrl();
                MobileAuthConfig mobileAuthConfig = getConfigComponent().getConfig();
                // The URL is built only after the token arrives, so it uses the config current at
                // that moment.
                HttpUrl httpUrl = addCommonFlowQueryParameters(activity, mobileAuthConfig, accountCreationUrl)
                        .addPathSegments("creation/merge")
                        .addQueryParameter("account-token", accountToken)
                        .addQueryParameter("platform", "And")
                        .addQueryParameter("client-environment", "WEB_VIEW")
                        .addQueryParameter("r", createAuthRedirectUrl(mobileAuthConfig))
                        .build();
                HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
                // The common parameters already set continuation-type to NATIVE_HANDOFF. Removing
                // all values first leaves exactly one, MERGE_SUMMARY_HANDOFF.
                if (mergeSummary) {
                    httpUrlBuilder.removeAllQueryParameters("continuation-type");
                    httpUrlBuilder.addQueryParameter("continuation-type", "MERGE_SUMMARY_HANDOFF");
                }
                httpUrl = httpUrlBuilder.build();
                launchWebFlow(activity, Uri.parse(httpUrl.toString()));
            }

            @Override
            public void onError(BlzMobileAuthError mobileAuthError) {
                sendWebFlowError(BlzMobileAuthErrorFactory
                        .create(ErrorCode.ACCOUNT_MERGE_UNABLE_TO_OBTAIN_SSO_TOKEN,
                                new BlzMobileAuthException(mobileAuthError.toJson())));
            }
        });
    }

    /**
     * Check if the SDK is currently active with a Blizzard account set.
     *
     * @return True if the SDK is currently active with an Blizzard account set; false otherwise.
     */
    public boolean isAuthenticated() {
        checkInit();
        BlzAccount activeAccount = getConfigComponent().getMasdkAccountManager()
                .getAuthenticatedAccount();
        // The account counts as authenticated only if it has both a non-empty account id and a
        // non-empty auth token.
        return activeAccount != null
                && !TextUtils.isEmpty(activeAccount.getAccountId())
                && !TextUtils.isEmpty(activeAccount.getAuthToken());
    }

    /**
     * Set the active authenticated Battle.Net account for the developer.
     *
     * @param accountId the BnetId for a Blizzard account that is set as an active authenticated
     *                  Battle.Net user account, or null to remove the current authenticated account.
     *                  Get this value from
     *                  using BlzAccount.getAccountId() on an account obtained from methods such as
     *                  MobileAuth#getAccountById(String) or MobileAuth#getAllAccounts().
     */
    public void setAuthenticatedAccount(@Nullable String accountId,
                                        @Nullable OnAuthenticatedAccountSetListener listener) {
        checkInit();

        Logger.info(TAG, "[setAuthenticatedAccount] accountId = %s", accountId);

        MobileAuthConfig mobileAuthConfig = getConfigComponent().getConfig();

        // A null id means log out: the current account is removed and, if a listener is given, it
        // hears onAuthenticatedAccountRemoved.
        if (accountId == null) {
            Logger.info(TAG,
                    "[setAuthenticatedAccount] accountId was null, removing the current authenticated account");
            getConfigComponent().getMasdkAccountManager().logout();
            if (listener != null) {
                listener.onAuthenticatedAccountRemoved();
            }
            return;
        }

        BlzAccount account = getAccountById(accountId);
        // An unknown id leaves the current authenticated account unchanged and reports
        // AUTH_RESULT_ACCOUNT_NOT_FOUND.
        if (account != null) {
            getConfigComponent().getMasdkAccountManager().setLocalAccount(account);

            if (listener != null) {
                listener.onAuthenticatedAccountSet(account);
            }
        } else {
            Logger.warn(TAG, "AccountId %s not found for configured Environment %s",
                    accountId, mobileAuthConfig.getEnvironment());
            if (listener != null) {
                listener.onError(
                        BlzMobileAuthErrorFactory.create(ErrorCode.AUTH_RESULT_ACCOUNT_NOT_FOUND));
            }
        }
    }

    /**
     * Retrieve the account currently assigned the active account status i.e. active authenticated Battle.Net user account.
     *
     * @return The BlzAccount with assigned active account status, or null if there is no active account.
     */
    @Nullable
    public BlzAccount getAuthenticatedAccount() {
        checkInit();
        BlzAccount currentAccount = getConfigComponent().getMasdkAccountManager()
                .getAuthenticatedAccount();
        Logger.info(TAG, "[getAuthenticatedAccount] %s", currentAccount);
        return currentAccount;
    }

    /**
     * Imports and authenticates a hard or soft account.
     * <p>
     * Hard accounts arrive in the form of an account auth token {@code String}.
     * <p>
     * Soft Accounts arrive in the form of a bnet guest ID {@code String}.
     *
     * @param account            the agnostic account
     * @param completeListener a callback that will return the imported and authenticated user account on success or an
     *                         error on failure
     */
    public void importAccount(@NonNull ImportAccount account,
                              @NonNull OnImportCompleteListener completeListener) {
        checkInit();
        Logger.info(TAG, "[importAccount] ImportAccount = %s", account);

        MobileAuthConfig mobileAuthConfig = getConfigComponent().getConfig();
        Environment environment = mobileAuthConfig.getEnvironment();

        // Any type other than HARD or SOFT, including null, does nothing, and the listener is
        // never called.
        if (ImportAccount.Type.HARD.equals(account.getType())) {
            BlzAccountInfoService accountInfoService = new BlzAccountInfoService
                    .Builder(environment.getLoginUrl().toString())
                    .build();
            importHardAccount(account.getToken(),
                    mobileAuthConfig.getEnvironment().getEnvironmentType(), completeListener,
                    accountInfoService);
        } else if (ImportAccount.Type.SOFT.equals(account.getType())) {
            importSoftAccount(account.getToken(), environment, completeListener,
                    SoftAccountService.getInstance(), Schedulers.io(),
                    AndroidSchedulers.mainThread());
        }
    }

    /**
     * Authenticate an existing Blizzard account with SSO, using the auth token associated with this {@link BlzAccount}.
     *
     * @param blzAccount              The {@link BlzAccount} that the developer wants to authenticate through SSO.
     * @param webSsoTokenListener The WebSsoTokenListener listener that will receive the callback method with
     *                            a single-use Web SSO token.
     */
    public void generateSingleUseSsoToken(@NonNull BlzAccount blzAccount,
                                          @NonNull WebSsoTokenListener webSsoTokenListener) {
        checkInit();

        Environment environment = getConfigComponent().getConfig().getEnvironment();
        generateSingleUseSsoToken(blzAccount, webSsoTokenListener,
                new WebSsoServiceImpl.Builder().setLoginUrl(environment.getLoginUrl())
                        .build()
        );
    }

    /**
     * Authenticate an existing Blizzard account with SSO, using the auth token associated with this {@link BlzAccount}.
     *
     * @param blzAccount              The {@link BlzAccount} that the developer wants to authenticate through SSO.
     * @param destinationUrl          The destination URL that the user would like to continue
     *                                SSO into once successfully authenticated.
     * @param webSsoUrlListener The WebSsoUrlListener listener that will receive the callback method with
     *                          the SSO URL.
     */
    public void generateSingleUseSsoUrl(@NonNull BlzAccount blzAccount,
                                        @NonNull String destinationUrl,
                                        @NonNull WebSsoUrlListener webSsoUrlListener) {
        checkInit();

        Environment environment = getConfigComponent().getConfig().getEnvironment();
        generateSingleUseSsoUrl(blzAccount, destinationUrl, webSsoUrlListener,
                new WebSsoServiceImpl.Builder().setLoginUrl(environment.getLoginUrl())
                        .build(), environment);
    }

    /**
     * Creates a soft/guest account.
     *
     * @param authenticationListener The AuthenticationListener listener that will receive the callback method with
     *                               the generated soft account.
     */
    public void generateGuestSoftAccount(@NonNull AuthenticationListener authenticationListener) {
        checkInit();
        Logger.info(TAG, "[generateGuestSoftAccount]");

        MobileAuthConfig mobileAuthConfig = getConfigComponent().getConfig();
        SoftAccountService.getInstance()
                .generateGuestSoftAccount(mobileAuthConfig.getEnvironment(),
                        mobileAuthConfig.getBuildId(), authenticationListener);
    }

    /**
     * Authenticates a pre-existing soft/guest account.
     *
     * @param softAccountId          The {@link SoftAccountId} information used to authenticate the soft account.
     * @param authenticationListener The AuthenticationListener listener that will receive the callback method with
     *                               the authenticated soft account.
     */
    public void authenticateSoftAccount(@NonNull SoftAccountId softAccountId,
                                        @NonNull AuthenticationListener authenticationListener) {
        checkInit();
        Logger.info(TAG, "[authenticateSoftAccount] %s", softAccountId.toString());

        Environment environment = getConfigComponent().getConfig().getEnvironment();
        HttpUrl loginUrl = environment.getLoginUrl();

        Logger.verbose(TAG, "[authenticateSoftAccount] environment=%s, loginUrl=%s",
                environment.toString(), loginUrl.toString());

        SoftAccountService.getInstance().authenticateSoftAccount(softAccountId.getBnetGuestId(),
                environment, authenticationListener);
    }

    /**
     * Get account battle tag info for input Blizzard account.
     *
     * @param blzAccount         An account configured with a valid authToken and account ID. Get the account
     *                           objects using methods such as {@link MobileAuth#getAccountById(String)}
     *                           or {@link MobileAuth#getAllAccounts()}.
     * @param battleTagInfoListener A listener which will receive information about the battletag
     *                           that the account holds.
     */
    public void getBattleTagInfo(@NonNull BlzAccount blzAccount,
                                 @NonNull BattleTagInfoListener battleTagInfoListener) {
        checkInit();
        Logger.info(TAG, "[getBattleTagInfo] %s", blzAccount);

        Environment environment = getConfigComponent().getConfig().getEnvironment();
        BattleTagService battleTagAccessor = new BattleTagService(environment);
        getBattleTagInfo(blzAccount, battleTagInfoListener, battleTagAccessor, Schedulers.io(),
                AndroidSchedulers.mainThread());
    }

    /**
     * Sets the new battletag for the input Blizzard account.
     *
     * @param blzAccount  An account configured with a valid authToken and account ID. Get the account
     *                    objects using methods such as {@link MobileAuth#getAccountById(String)}
     *                    or {@link MobileAuth#getAllAccounts()}.
     * @param newBattleTag The new battletag for the account
     * @param listener    A listener which will receive the new battletag if the change was successful
     */
    public void setBattleTag(@NonNull BlzAccount blzAccount, @NonNull String newBattleTag,
                             @NonNull BattleTagChangeListener listener) {
        checkInit();
        Logger.info(TAG, "[setBattleTag] %s, newBattleTag=%s", blzAccount, newBattleTag);

        Environment environment = getConfigComponent().getConfig().getEnvironment();
        BattleTagService battleTagAccessor = new BattleTagService(environment);
        setBattleTag(blzAccount, newBattleTag, listener, battleTagAccessor, Schedulers.io(),
                AndroidSchedulers.mainThread());
    }


    /**
     * Get account by Id
     *
     * @param accountId The account id
     * @return a BlzAccount if exists; null otherwise
     */
    @Nullable
    public BlzAccount getAccountById(@NonNull String accountId) {
        checkInit();
        Logger.info(TAG, "[getAccountById] accountId=%s", accountId);

        return getConfigComponent().getMasdkAccountManager()
                .getBlzAccountById(accountId);
    }

    /**
     * Get the list of soft accounts
     *
     * @return a list of {@link BlzAccount}
     */
    @NonNull
    public List<BlzAccount> getSoftAccounts() {
        checkInit();
        List<BlzAccount> softAccounts = getConfigComponent().getMasdkAccountManager()
                .getSoftAccounts();
        Logger.info(TAG, "[getSoftAccounts] softAccounts=%s", softAccounts);

        return softAccounts;
    }

    /**
     * Retrieve the list of all Blizzard accounts that the user has logged-in and authenticated
     * through the SDK.
     *
     * @return A list of all previously logged-in Blizzard accounts.
     */
    public List<BlzAccount> getAllAccounts() {
        checkInit();
        List<BlzAccount> accounts = getConfigComponent().getMasdkAccountManager()
                .getAllBlzAccounts();
        Logger.info(TAG, "[getAllAccounts] accounts=%s", accounts);
        return accounts;
    }

    /**
     * Removes the account with the given Blizzard account AccountId from MobileAuth.
     *
     * @param accountId the BnetId for a Blizzard account that is to be removed from the SDK
     *                  Get this value from
     *                  using BlzAccount.getAccountId() on an account obtained from methods such as
     *                  MobileAuth#getAccountById(String) or MobileAuth#getAllAccounts().
     */
    public void removeAccountById(@NonNull String accountId,
                                  @Nullable OnAccountRemovedListener listener) {
        checkInit();
        Logger.info(TAG, "[removeAccountById] accountId=%s", accountId);
        getConfigComponent().getMasdkAccountManager().removeAccountById(accountId, listener);
    }


    /**
     * Get the GeoIP information for the current device
     *
     * @param listener the listener that will be called with the GeoIP information if found or
     *                 {@link ErrorCode#GEOIP_RETRIEVAL_ERROR} if not
     *                 found.
     */
    public void getGeoIpInfo(@NonNull GeoIpListener listener) {
        checkInit();
        Logger.info(TAG, "[getGeoIpInfo]");

        MobileAuthConfig config = getConfigComponent().getConfig();
        Environment environment = config.getEnvironment();
        GeoIpService geoIpService = new GeoIpServiceImpl.Builder()
                .setEnvironmentType(environment.getEnvironmentType()).build();
        getGeoIpInfo(geoIpService, listener);
    }

    @VisibleForTesting
    void init(String accountType, MobileAuthConfig mobileAuthConfig,
              ConfigComponent configComponent) {
        Validate.notNull(mobileAuthConfig, "MobileAuthConfig");
        this.configComponent = configComponent;

        Logger.info(TAG, "SDK initialized with configuration: \n %s \n Account Type: %s",
                mobileAuthConfig.toString(), accountType);
        // isInit must be set before postInit, because postInit reaches the config component
        // through getConfigComponent, which calls checkInit; swapping the two lines would make
        // every init throw UninitializedException.
        isInit = true;
        postInit();
    }

    @VisibleForTesting
    void importHardAccount(String token, EnvironmentType environmentType,
                           OnImportCompleteListener completeListener,
                           BlzAccountInfoService accountInfoService) {
        accountInfoService.getAccountInfo(token)
                .subscribe(response -> importAccountInfoValueResponse(token, environmentType,
                        completeListener, response), throwable -> {
                    if (completeListener != null) {
                        completeListener.onError(BlzMobileAuthErrorFactory
                                .create(ErrorCode.ACCOUNT_INFO_SERVICE_ERROR));
                    }
                });
    }

    @VisibleForTesting
    void importSoftAccount(String guestId, Environment environment,
                           OnImportCompleteListener completeListener,
                           SoftAccountService softAccountService, Scheduler backgroundScheduler,
                           Scheduler foregroundScheduler) {
        softAccountService.getSoftAccountAuthToken(environment.getLoginUrl(), guestId,
                new SoftAccountAuthValueListener() {
                    @Override
                    public void onSoftAccountAuthValue(SoftAccountAuthValue value) {
                        BlzAccount softAccount = SoftAccountService
                                .createBlzAccountFromSoftAccountAuthValue(guestId, value,
                                        environment.getEnvironmentType());

                        // The account is stored before the listener hears about it. The info
                        // refresh after that runs without a listener and is not awaited.
                        getConfigComponent().getMasdkAccountManager()
                                .upsertSharedAccount(softAccount);

                        if (completeListener != null) {
                            completeListener.onImportComplete(softAccount);
                        }
                        updateAccountInfo(new AccountInfoUpdaterImpl(environment.getLoginUrl()),
                                softAccount, null);
                    }

                    @Override
                    public void onError(BlzMobileAuthError error) {
                        if (completeListener != null) {
                            // The error code is rewritten only when a listener is there to receive
                            // it.
                            error.setCode(
                                    ErrorCode.IMPORT_ACCOUNT_GUEST_SOFT_ACCOUNT_AUTHENTICATION_FAILED
                                            .getCode());
                            completeListener.onError(error);
                        }
                    }
                }, backgroundScheduler, foregroundScheduler);
    }

    @VisibleForTesting
    void getBattleTagInfo(@NonNull BlzAccount blzAccount,
                          @NonNull BattleTagInfoListener battleTagInfoListener,
                          @NonNull BattleTagService battleTagService,
                          @NonNull Scheduler backgroundScheduler,
                          @NonNull Scheduler foregroundScheduler) {
        battleTagService.getBattleTagInfo(blzAccount, battleTagInfoListener, backgroundScheduler,
                foregroundScheduler);
    }

    @VisibleForTesting
    void setBattleTag(@NonNull BlzAccount blzAccount,
                      @NonNull String newBattleTag,
                      @NonNull BattleTagChangeListener listener,
                      @NonNull BattleTagService battleTagService,
                      @NonNull Scheduler backgroundScheduler,
                      @NonNull Scheduler foregroundScheduler) {
        battleTagService
                .setBattleTag(blzAccount, newBattleTag, listener, backgroundScheduler,
                        foregroundScheduler);
    }

    @VisibleForTesting
    void generateSingleUseSsoToken(@NonNull BlzAccount blzAccount,
                                   @NonNull WebSsoTokenListener webSsoTokenListener,
                                   @NonNull WebSsoService webSsoService) {
        Single<WebSsoService.SsoTokenResponse> ssoTokenResponseSingle =
                getWebSsoTokenResponseSingle(blzAccount, webSsoService);
        ssoTokenResponseSingle
                .subscribe(response -> {
                            Result<String> result = WebSsoResponseHandler.handleResponse(response);

                            if (result.isSuccessful()) {
                                Logger.info(TAG, "SSO Token Generated");
                                webSsoTokenListener.onWebSsoToken(result.getData());
                            } else {
                                Logger.error(TAG, "SSO Token error: %s", result.getError());
                                webSsoTokenListener.onError(result.getError());
                            }
                        },
                        error -> {
                            BlzMobileAuthError mobileAuthError =
                                    getBlzMobileAuthErrorFromExceptionWrapper(error,
                                            ErrorCode.WEB_SSO_SERVICE_UNAVAILABLE);
                            Logger.error(TAG, mobileAuthError.toString());
                            webSsoTokenListener.onError(mobileAuthError);
                        }
                );
    }

    @VisibleForTesting
    void generateSingleUseSsoUrl(@NonNull BlzAccount blzAccount,
                                 @NonNull String destinationUrl,
                                 @NonNull WebSsoUrlListener webSsoUrlListener,
                                 @NonNull WebSsoService webSsoService,
                                 @NonNull Environment environment) {
        Single<WebSsoService.SsoTokenResponse> ssoTokenResponseSingle =
                getWebSsoTokenResponseSingle(blzAccount, webSsoService);
        ssoTokenResponseSingle
                .map(ssoTokenResponse -> new Pair<>(environment, ssoTokenResponse))
                .subscribe(pair -> {
                            Result<String> result = WebSsoResponseHandler
                                    .handleResponse(pair.second);
                            if (result.isSuccessful()) {
                                String ssoUrl = WebSsoResponseHandler
                                        .constructUrlFromSsoToken(result.getData(),
                                                pair.first.getLoginUrl(), destinationUrl);
                                // A null URL from the handler is reported as
                                // WEB_SSO_SERVICE_UNABLE_TO_CONSTRUCT_URL, not passed on as null.
                                if (ssoUrl == null) {
                                    webSsoUrlListener.onError(BlzMobileAuthErrorFactory.create(
                                            ErrorCode.WEB_SSO_SERVICE_UNABLE_TO_CONSTRUCT_URL));
                                } else {
                                    webSsoUrlListener.onWebSsoUrlReady(ssoUrl);
                                }
                            } else {
                                webSsoUrlListener.onError(result.getError());
                            }
                        },
                        error -> {
                            BlzMobileAuthError mobileAuthError =
                                    getBlzMobileAuthErrorFromExceptionWrapper(error,
                                            ErrorCode.WEB_SSO_SERVICE_UNAVAILABLE);
                            Logger.error(TAG, mobileAuthError.toString());
                            webSsoUrlListener.onError(mobileAuthError);
                        }
                );
    }


    @VisibleForTesting
    void getGeoIpInfo(GeoIpService geoIpService, GeoIpListener listener) {
        geoIpService.getGeoIpResponse().subscribe(response -> {
            // A non-2xx reply becomes GEOIP_RETRIEVAL_ERROR carrying the error body and HTTP
            // status. A transport failure becomes the same code wrapping the throwable.
            if (response.isSuccessful()) {
                listener.onSuccess(RetrofitUtil.getResponseObject(response));
            } else {
                String errorMessage = RetrofitUtil.getErrorBody(response);
                listener.onError(BlzMobileAuthErrorFactory.create(ErrorCode.GEOIP_RETRIEVAL_ERROR,
                        new HttpResponseException(errorMessage, response.code())));
            }
        }, throwable -> listener.onError(BlzMobileAuthErrorFactory
                .create(ErrorCode.GEOIP_RETRIEVAL_ERROR,
                        new BlzMobileAuthException(throwable))));
    }


    @VisibleForTesting
    void reset() {
        // Only the init and flow state is cleared. sdkComponent, callbackManager, packageValidator
        // and the in-progress flag keep their values.
        this.isInit = false;
        this.flowComponent = null;
        this.configComponent = null;
    }

    private Single<WebSsoService.SsoTokenResponse> getWebSsoTokenResponseSingle(
            BlzAccount blzAccount,
            WebSsoService webSsoService) {
        // The request carries the account's auth token and the configured app id. "And" matches
        // the platform value the merge flow sends.
        return webSsoService.getSsoToken(
                new WebSsoService.GenerateSsoTokenRequest(
                        blzAccount.getAuthToken(),
                        getConfigComponent().getConfig().getAppId(),
                        "And",
                        1
                )
        );
    }

    private void postInit() {
        // Migration runs before the info refresh, so the refresh reads the authenticated account
        // after any deprecated id has been converted.
        getConfigComponent().getMasdkAccountManager()
                .migrateDeprecatedLocalAccountIdToFullAccount();

        // Runs an update without waiting for result from callback.
        updateAuthenticatedAccountInfo();
    }

    private void importAccountInfoValueResponse(String token,
                                                EnvironmentType environmentType,
                                                OnImportCompleteListener completeListener,
                                                Response<BlzAccountInfoService.BlzAccountInfoValue> response) {
        if (response.isSuccessful()) {
            if (response.body() != null) {
                BlzAccountInfoService.BlzAccountInfoValue blzAccountInfoValue = response.body();
                Logger.info(TAG, "BlzAccountInfoService response: " + response.body());
                BlzAccount blzAccount = getBlzAccountFromInfoServiceResponse(token, environmentType,
                        blzAccountInfoValue);
                BlzAccount storedAccount =
                        getConfigComponent().getMasdkAccountManager().upsertSharedAccount(blzAccount);
                if (completeListener != null) {
                    // The stored account is preferred. The freshly built one is sent only when the
                    // upsert returns null.
                    if (storedAccount != null) {
                        completeListener.onImportComplete(storedAccount);
                    } else {
                        completeListener.onImportComplete(blzAccount);
                    }
                }
            } else {
                // A successful response with an empty body is treated as unexpected, not as a
                // missing account.
                if (completeListener != null) {
                    completeListener.onError(BlzMobileAuthErrorFactory.create(
                            ErrorCode.IMPORT_ACCOUNT_UNEXPECTED_ERROR));
                }
            }
        } else if (completeListener != null) {
            // Only HTTP 400 is reported as an invalid auth token. Every other failure status is
            // unexpected.
            if (response.code() == 400) {
                completeListener.onError(BlzMobileAuthErrorFactory
                        .create(ErrorCode.IMPORT_ACCOUNT_INVALID_AUTH_TOKEN));
            } else {
                completeListener
                        .onError(BlzMobileAuthErrorFactory
                                .create(ErrorCode.IMPORT_ACCOUNT_UNEXPECTED_ERROR));
            }
        }
    }

    private BlzAccount getBlzAccountFromInfoServiceResponse(String token,
                                                            EnvironmentType environmentType,
                                                            BlzAccountInfoService.BlzAccountInfoValue blzAccountInfoValue) {
        // The battletag comes from the response, while the auth token is the one the caller
        // supplied.
        String battleTag = BlzAccountInfoService.getBattleTagFromResponse(blzAccountInfoValue);

        return new BlzAccount.Builder()
                .setDisplayName(blzAccountInfoValue.getDisplayName())
                .setAccountName(blzAccountInfoValue.getAccountName())
                .setAccountId(blzAccountInfoValue.getAccountId())
                .setAuthToken(token)
                .setEnvironmentType(environmentType)
                .setVersion(BuildConfig.VERSION_NAME)
                .setBattleTag(battleTag)
                .build();
    }

    private BlzMobileAuthError getBlzMobileAuthErrorFromExceptionWrapper(Throwable t,
                                                                         ErrorCode defaultMobileAuthError) {
        BlzMobileAuthError blzMobileAuthError;
        // An error already wrapped by the SDK is passed through unchanged. Anything else is
        // wrapped under the given default code.
        if (t instanceof BlzMobileAuthErrorExceptionWrapper) {
            blzMobileAuthError = ((BlzMobileAuthErrorExceptionWrapper) t).getBlzMobileAuthError();
        } else {
            blzMobileAuthError =
                    BlzMobileAuthErrorFactory.create(defaultMobileAuthError, new BlzMobileAuthException(t));
        }
        return blzMobileAuthError;
    }

    private HttpUrl.Builder addCommonFlowQueryParameters(Context context,
                                                         MobileAuthConfig mobileAuthConfig,
                                                         HttpUrl httpUrl) {
        // ANDROID_ID can be null on some devices. OkHttp then writes "deviceId" as a bare name
        // with no value.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The code verifier nonce and flow tracking id come from the flow component, so every
        // caller must run initWebFlow before building the URL. Otherwise the URL carries the
        // previous flow's values or the restored or uninitialized component's values.
        HttpUrl.Builder builder = httpUrl.newBuilder()
                .addEncodedQueryParameter("sdkVersion", "masdk/" + getVersion())
                .addEncodedQueryParameter("code_verifier",
                        getFlowComponent(context).getCodeVerifier().getNonce())
                .addQueryParameter("deviceId", androidId)
                .addQueryParameter("clientVersion",
                        UserAgentFactory.getClientVersionName(context))
                .addQueryParameter("continuation-type", "NATIVE_HANDOFF")
                .addQueryParameter("flowTrackingId",
                        getFlowComponent(context).getFlowTrackingId());

        // Whether "app" is already present is judged from the incoming URL's query names, not from
        // the parameters added just above.
        UrlUtils.upsertQueryParam("app", mobileAuthConfig.getAppId(),
                httpUrl.queryParameterNames(), builder);
        return builder;
    }


    /**
     * Update the info of the current authenticated account, if there is one
     */
    private void updateAuthenticatedAccountInfo() {
        // Does nothing when no account is authenticated.
        BlzAccount accountToUpdate = getAccountToUpdate();
        if (accountToUpdate != null) {
            Environment environment = getConfigComponent().getConfig().getEnvironment();
            AccountInfoUpdater accountInfoUpdater =
                    new AccountInfoUpdaterImpl(environment.getLoginUrl());
            updateAccountInfo(accountInfoUpdater, accountToUpdate, null);
        }
    }

    private void updateAccountInfo(AccountInfoUpdater accountInfoUpdater, BlzAccount accountToUpdate,
                                   OnAccountManagerCompleteListener listener) {
        accountInfoUpdater.updateAccountInfo(accountToUpdate, listener);
    }

    private BlzAccount getAccountToUpdate() {
        return getConfigComponent().getMasdkAccountManager().getAuthenticatedAccount();
    }

    /**
     * Throws UninitializedException. getConfig depends on catching exactly that type.
     */
    private void checkInit() throws IllegalStateException {
        if (!isInit) {
            throw new UninitializedException(
                    "The SDK has not been initialized. You must call MobileAuth#init");
        }
    }

    private void launchWebFlow(Activity activity, Uri uri) {
        // The query may carry single-use tokens, so it is left out of the log
        Logger.info(TAG, "Starting Web Flow with URI: " + uri.buildUpon().clearQuery().build().toString());
        // WEB_FLOW is the only request code onActivityResult accepts. Any other value would be
        // reported as an unknown request code.
        activity.startActivityForResult(AuthManagementActivity.createStartIntent(activity,
                ChromeTabUtil.createCustomTabsIntent(activity, uri).intent),
                AuthConstants.RequestCode.WEB_FLOW);
    }

    private void sendWebFlowError(BlzMobileAuthError error) {
        Logger.error(TAG, error.toJson());
        if (callbackManager != null) {
            Intent intent = new Intent();
            intent.putExtra("com.telravik.mobile.auth.EXTRA_BLZ_MOBILE_AUTH_ERROR", error);
            // These codes must match the checks in onActivityResult and handleAuthResult: the
            // flow request code, and the error result code, which maps to onError. Sending the
            // error this way also ends the flow. Without a registered callback manager the error
            // is only logged.
            callbackManager.onActivityResult(AuthConstants.RequestCode.WEB_FLOW,
                    AuthConstants.ResultCode.ERROR, intent);
        }
    }


    /**
     * For internal use only. Processes activity result for auth flow and delivers results to client
     */
    private boolean onActivityResult(int requestCode, int resultCode, Intent intent,
                                     AuthenticationFlowListener authFlowListener) {
        // The flow is ended before the request code is checked, so any result, even one with an
        // unknown request code, clears the in-progress flag and drops the flow component.
        endWebFlow();
        Logger.info(TAG, "[onActivityResult] (CallbackManager)");
        if (requestCode == AuthConstants.RequestCode.WEB_FLOW) {
            return handleAuthResult(resultCode, intent, authFlowListener);
        } else {
            Logger.warn(TAG, "Unknown request code [" + requestCode + "].");
            return false;
        }
    }

    private boolean handleAuthResult(int resultCode, Intent data,
                                     AuthenticationFlowListener authenticationFlowListener) {
        Logger.verbose(TAG, "[handleAuthResult] {resultCode=%s, intent=%s}", resultCode, data);

        switch (resultCode) {
            case Activity.RESULT_OK:
                Logger.info(TAG, "[handleAuthResult] Result Code: OK");
                // RESULT_OK can arrive with a null Intent, so data is checked before its extras
                // are read.
                Bundle extras = data == null ? null : data.getExtras();
                // A successful result with no extras, or with extras that hold no account, is
                // still consumed (returns true) but reaches no listener method.
                if (extras != null) {
                    BlzAccount blzAccount = new IntentReader(data).getBlzAccount();
                    if (blzAccount != null) {
                        authenticationFlowListener.onAuthenticated(blzAccount);
                    }
                }
                return true;
            // The error result code, which sendWebFlowError also uses for errors raised before
            // the web flow launches.
            case AuthConstants.ResultCode.ERROR:
                Logger.error(TAG, "[handleAuthResult] Result Code: Error");
                if (data != null) {
                    authenticationFlowListener.onError(new IntentReader(data).getMobileAuthError());
                } else {
                    authenticationFlowListener.onError(BlzMobileAuthErrorFactory
                            .create(ErrorCode.UNKNOWN_ERROR, new BlzMobileAuthException("Error: auth result Intent is null.")));
                }
                return true;
            case Activity.RESULT_CANCELED:
                Logger.info(TAG, "[handleAuthResult] Result Code: Cancelled");
                authenticationFlowListener.onCancel();
                return true;
            // Returning false tells the callback manager the result was not handled. The flow has
            // already been ended by onActivityResult.
            default:
                Logger.error(TAG, "[handleAuthResult] Unknown result code [" + resultCode + "].");
                return false;
        }
    }

    private <T extends Activity> void initWebFlow(T activity, WebFlowType type) {
        // The flag is set first and cleared only by endWebFlow, which runs when a result arrives
        // through onActivityResult. Until then every start*Flow call logs and returns without
        // doing anything.
        isFlowInProgress = true;
        flowComponent = new WebFlowComponent.Builder()
                .setCodeVerifier(new TassadarCodeVerifier())
                .setWebFlowType(type)
                .setFlowTrackingId(UUID.randomUUID().toString()).build();
        // Persisted so getFlowComponent can rebuild the component from shared preferences if this
        // instance's field is null.
        SharedPrefsUtils.saveFlowComponent(activity, flowComponent);

        Logger.verbose(TAG, "[initWebFlow] flowComponent=%s", flowComponent);

        // Send init after setting the FlowComponent
        getConfigComponent().getClientTelemetrySender()
                .sendEvent(flowComponent.getFlowTrackingId(), type, FlowStage.INIT);
    }

    private void endWebFlow() {
        isFlowInProgress = false;
        flowComponent = null;
    }

    private String createAuthRedirectUrl(MobileAuthConfig config) {
        return config.getCustomUrlScheme() + "://localhost:0/";
    }

    private static class LazyHolder {
        /**
         * The holder idiom creates the instance on first getInstance. JVM class initialisation
         * makes that creation thread-safe.
         */
        static final MobileAuth MOBILE_AUTH_INSTANCE = new MobileAuth();
    }

    /**
     * Get the version as String
     *
     * @return the version string
     */
    @NonNull
    public static String getVersion() {
        // Also sent in every flow URL as the sdkVersion value "masdk/6.1.0".
        return BuildConfig.VERSION_NAME;
    }
}
