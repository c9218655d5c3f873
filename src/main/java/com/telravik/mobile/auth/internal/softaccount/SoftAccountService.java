/*
 * Creates and signs in guest ("soft") accounts over HTTP through a lazily built shared instance
 * whose Retrofit client is given a full URL on every request. Creation sends a headless creation
 * request and builds a BlzAccount from the returned ids and token. It then logs that account in
 * through the account manager, refreshes its account info and reports it to an
 * AuthenticationListener. Authentication sends a login request with a BNET_GUEST authorization
 * header and follows the same login path, while getSoftAccountAuthToken sends that same request
 * but hands the raw auth value to a SoftAccountAuthValueListener. Error paths check the
 * x-bnet-authenticate header for ERROR_TOKEN and invalidate the guest id when it is found; other
 * failures are mapped to error codes, and overloads let callers choose the request and callback
 * schedulers.
 */
package com.telravik.mobile.auth.internal.softaccount;

import com.telravik.mobile.auth.AuthenticationListener;
import com.telravik.mobile.auth.BuildConfig;
import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.environment.Environment;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.account.infoservice.AccountInfoUpdaterImpl;
import com.telravik.mobile.auth.internal.account.manager.MasdkAccountManager;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;
import com.telravik.mobile.auth.internal.error.HttpResponseException;
import com.telravik.mobile.auth.internal.utils.HttpLoggingUtils;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.RetrofitUtil;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import static com.telravik.mobile.auth.internal.constants.AuthConstants.Http.DEFAULT_TIMEOUT;

public class SoftAccountService {

    private static final String TAG = SoftAccountService.class.getSimpleName();
    /**
     * Every network request goes through this API; it is set only by the constructor.
     */
    private SoftAccountApi softAccountApi;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile SoftAccountService INSTANCE;

    /**
     * Lets a caller supply its own SoftAccountApi instead of the shared Retrofit client;
     * getInstance passes the Retrofit-built API here.
     */
    public SoftAccountService(SoftAccountApi softAccountApi) {
        this.softAccountApi = softAccountApi;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each building a client.
     * Building the client reads the MobileAuth config, so MobileAuth must be set up before the
     * first call.
     */
    public static SoftAccountService getInstance() {
        if (INSTANCE == null) {
            synchronized (SoftAccountService.class) {
                if (INSTANCE == null) {
                    Retrofit retrofitInstance = createRetrofitClient();
                    INSTANCE = new SoftAccountService(
                        retrofitInstance.create(SoftAccountApi.class));
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The guest id comes from the caller, not from the auth value. The version is the SDK's
     * version name, the same value the creation path sets.
     */
    public static BlzAccount createBlzAccountFromSoftAccountAuthValue(
        String bnetGuestId, SoftAccountAuthValue softAccount, EnvironmentType type) {
        // softAccount must be non-null, since the account id and auth token are read from it
        // directly.
        return new BlzAccount.Builder()
            .setAccountId(softAccount.getAccountId())
            .setAuthToken(softAccount.getAuthToken())
            .setVersion(BuildConfig.VERSION_NAME)
            .setEnvironmentType(type)
            .setBnetGuestId(bnetGuestId)
            .build();
    }

    /**
     * Generate a guest account in the current environment for the build id passed in
     *
     * @param environment generate the guest account in this environment
     * @param buildId the app's build id, sent with the creation request
     * @param listener will be notified with the results
     */
    public void generateGuestSoftAccount(Environment environment, String buildId,
                                         AuthenticationListener listener) {
        // Defaults run the request on the io scheduler and deliver the result on the Android main
        // thread.
        generateGuestSoftAccount(environment, buildId, listener, Schedulers.io(),
                                 AndroidSchedulers.mainThread());
    }

    public void generateGuestSoftAccount(Environment environment, String buildId,
                                         AuthenticationListener listener,
                                         Scheduler subscribeScheduler,
                                         Scheduler observeScheduler) {
        // The URL is the environment's creation URL plus "creation/headless" and an app query
        // parameter.
        HttpUrl fullyQualifiedUrl = constructGenerateGuestSoftAccountIdUrl(environment);

        Logger.verbose(TAG, "generateGuestSoftAccountId fully qualified url=%s", fullyQualifiedUrl);

        // A completed call of any HTTP status goes to handleSoftAccountCreationResponse. Transport
        // or parsing failures arrive as throwables and are reported as
        // GUEST_SOFT_ACCOUNT_CREATION_FAILURE.
        softAccountApi.getSoftAccount(fullyQualifiedUrl.toString(), buildId, true)
            .subscribeOn(subscribeScheduler)
            .observeOn(observeScheduler)
            .subscribe(
                response -> handleSoftAccountCreationResponse(environment, listener,
                                                                  response),
                throwable -> handleSoftAccountCreationError(throwable, listener));
    }

    /**
     * Starts an async call to authenticate the bnetGuestId.
     * @param bnetGuestId Guest bnet-id, generally created with Soft Account.
     * @param environment The environment for the current Soft Account used.
     * @param listener will be notified with the results.
     */
    public void authenticateSoftAccount(String bnetGuestId, Environment environment,
                                        AuthenticationListener listener) {
        // Same default schedulers as creation: io for the request and the main thread for the
        // listener.
        authenticateSoftAccount(bnetGuestId, environment, listener, Schedulers.io(),
                                AndroidSchedulers.mainThread());
    }

    /**
     * Asynchronous api that uses an RxJava single to make the network call to generate
     * a Soft Account Auth value that will be returned to the listener.
     *
     * @param url used to make the network call.
     * @param bnetGuestId sent with the request and invalidated if the server reports it
     *                    as a defunct BNET-GUEST ID.
     * @param listener receives the result of the network call.
     * @param subscribeScheduler scheduler that the network call will receive work on. It should
     *                           generally be on a background thread.
     * @param observeScheduler scheduler that the response is delivered on.
     */
    public void getSoftAccountAuthToken(HttpUrl url, String bnetGuestId,
                                        SoftAccountAuthValueListener listener,
                                        Scheduler subscribeScheduler,
                                        Scheduler observeScheduler) {

        // A 2xx with a body goes straight to the listener, and no login is done on this path. A
        // 2xx without a body becomes GUEST_SOFT_ACCOUNT_AUTHENTICATION_FAILED. A non-2xx flagged
        // with ERROR_TOKEN invalidates the guest id and reports GUEST_SOFT_ACCOUNT_INVALID_ID, and
        // any other non-2xx reports AUTHENTICATION_FAILED carrying the body and status.
        getSoftAccountAuthTokenSingle(url, bnetGuestId, subscribeScheduler,
                                      observeScheduler).subscribe(
            response -> {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        listener.onSoftAccountAuthValue(response.body());
                    } else {
                        handleGetSoftAccountAuthTokenException(
                            new BlzMobileAuthException("Server returned an unexpected response: \n"
                                                           + response.toString()),
                            listener);
                    }
                } else {
                    // The error body is read before branching so that both error codes carry it.
                    String errorBody = RetrofitUtil.getErrorBody(response);
                    if (isInvalidSoftAccountResponse(response)) {
                        // The guest id is invalidated before the listener is notified, so the
                        // listener already sees it invalidated.
                        invalidateBnetGuestId(bnetGuestId);
                        BlzMobileAuthError error =
                            BlzMobileAuthErrorFactory.create(ErrorCode.GUEST_SOFT_ACCOUNT_INVALID_ID,
                                                             new HttpResponseException(errorBody,
                                                                                       response
                                                                                           .code()));
                        listener.onError(error);
                        Logger.error(TAG, error.toString());
                    } else {
                        handleGetSoftAccountAuthTokenException(
                            new HttpResponseException(errorBody, response.code()),
                            listener);
                    }
                }
            },
            throwable -> {
                handleGetSoftAccountAuthTokenException(throwable, listener);
            });
    }

    /**
     * Shared by both authentication paths. The Retrofit RxJava2 Single is cold, so no request is
     * sent until a caller subscribes.
     */
    Single<Response<SoftAccountAuthValue>> getSoftAccountAuthTokenSingle(HttpUrl url, String
        bnetGuestId, Scheduler subscribeScheduler, Scheduler observeScheduler) {
        HttpUrl fullyQualifiedUrl = constructGetSoftAccountAuthTokenUrl(url);

        // For example, a guest id of abc produces the header value "BNET_GUEST abc".
        String bnetGuestHeader = "BNET_GUEST " + bnetGuestId;

        // The app id is read from the MobileAuth config each time the request is built.
        return softAccountApi
            .getSoftAccountAuthToken(fullyQualifiedUrl.toString(),
                                     MobileAuth.getInstance().getConfigComponent().getConfig()
                                         .getAppId(),
                                     bnetGuestHeader)
            .subscribeOn(subscribeScheduler)
            .observeOn(observeScheduler);
    }

    public HttpUrl constructGetSoftAccountAuthTokenUrl(HttpUrl url) {
        return url.newBuilder().addPathSegment("login").build();
    }

    /**
     * The base URL comes from the environment's login URL, and both outcomes go to the handlers
     * that log the account in or report an error.
     */
    void authenticateSoftAccount(final String bnetGuestId,
                                 final Environment environment,
                                 final AuthenticationListener listener,
                                 Scheduler subscribeScheduler,
                                 Scheduler observeScheduler) {

        getSoftAccountAuthTokenSingle(environment.getLoginUrl(), bnetGuestId,
                                      subscribeScheduler,
                                      observeScheduler)
            .subscribe(
                response -> handleSoftAccountAuthResponse(
                    bnetGuestId, environment, response, listener),
                throwable -> handleSoftAccountAuthException(throwable, listener));
    }

    HttpUrl constructGenerateGuestSoftAccountIdUrl(Environment environment) {
        return environment.getAccountCreationUrl().newBuilder()
            .addPathSegments("creation/headless")
            .addQueryParameter("app",
                               MobileAuth.getInstance().getConfigComponent().getConfig().getAppId())
            .build();
    }

    /**
     * Runs only when a response carries the ERROR_TOKEN marker, and delegates to the shared
     * account manager.
     */
    private void invalidateBnetGuestId(String bnetGuestId) {
        Logger.warn(TAG, "Invalidating bnetGuestId");
        MobileAuth.getInstance().getConfigComponent()
            .getMasdkAccountManager()
            .invalidateBnetGuestId(bnetGuestId);
    }

    /**
     * Order matters: the manager must hold the account before the info update runs, and the
     * account is re-read afterwards so that callers get the manager's stored copy. The update is
     * given a null second argument.
     */
    private BlzAccount loginAccount(BlzAccount blzAccount, HttpUrl accountInfoUrl) {
        MasdkAccountManager masdkAccountManager = MobileAuth.getInstance().getConfigComponent()
            .getMasdkAccountManager();

        masdkAccountManager.login(blzAccount, true);

        new AccountInfoUpdaterImpl(accountInfoUrl)
            .updateAccountInfo(blzAccount, null);

        // This can be null, and both callers then fall back to the account they built.
        return masdkAccountManager.getBlzAccountById(blzAccount.getAccountId());
    }

    private void handleSoftAccountCreationResponse(Environment environment,
                                                   AuthenticationListener listener,
                                                   Response<SoftAccountCreationValue>
                                                       response) {
        // Logged at verbose level; the full body is logged only after it is known to be non-null.
        Logger.verbose(TAG, "[generateGuestSoftAccount] response " + response.toString());

        // The listener may be null on the creation path, so every notification here checks it.
        if (response.isSuccessful()) {
            SoftAccountCreationValue creationValue = response.body();
            // A 2xx with no body counts as a creation failure with its own message rather than a
            // crash on the lines below.
            if (creationValue == null) {
                Logger.error(TAG,
                             "[generateGuestSoftAccount] Soft Account response body is missing");
                if (listener != null) {
                    listener.onError(BlzMobileAuthErrorFactory
                                         .create(ErrorCode.GUEST_SOFT_ACCOUNT_CREATION_FAILURE,
                                                 new BlzMobileAuthException(
                                                     "Soft Account response body is missing")));
                }
                return;
            }
            Logger.verbose(TAG, "[generateGuestSoftAccount] " + "SoftAccountCreationValue=%s",
                           creationValue.toString());

            // The body carries its own success flag, separate from the HTTP status. When it is
            // false, the failure is reported without a cause.
            if (creationValue.isSuccessful()) {

                String accountId = creationValue.getSoftAccountIds().getAccountId();
                String bnetGuestId = creationValue.getSoftAccountIds().getBnetGuestId();

                Logger.verbose(TAG, "[generateGuestSoftAccount] bnetGuestId received");

                // The auth token is read from the softAccountIds field directly, while the ids
                // come through getters.
                BlzAccount blzAccount = new BlzAccount.Builder()
                    .setAccountId(accountId)
                    .setEnvironmentType(environment.getEnvironmentType())
                    .setAuthToken(creationValue.softAccountIds.authToken)
                    .setVersion(BuildConfig.VERSION_NAME)
                    .setBnetGuestId(bnetGuestId)
                    .build();

                BlzAccount loggedInAccount = loginAccount(blzAccount, environment.getLoginUrl());

                if (listener != null) {
                    // The manager's stored account is preferred, and the freshly built one is used
                    // only if the lookup returned null.
                    listener.onAuthenticated(loggedInAccount == null ? blzAccount : loggedInAccount);
                }
            } else {
                if (listener != null) {
                    listener.onError(
                        BlzMobileAuthErrorFactory.create(ErrorCode.GUEST_SOFT_ACCOUNT_CREATION_FAILURE));
                }
            }
        } else {
            // A non-2xx status is wrapped with its error body and status code and sent through the
            // shared creation error path.
            String errorBody = RetrofitUtil.getErrorBody(response);
            handleSoftAccountCreationError(new HttpResponseException(errorBody, response.code()),
                                           listener);
        }
    }

    /**
     * Wraps any throwable so that every creation failure is reported as
     * GUEST_SOFT_ACCOUNT_CREATION_FAILURE with a cause.
     */
    private void handleSoftAccountCreationError(Throwable throwable,
                                                AuthenticationListener listener) {
        handleSoftAccountCreationError(new BlzMobileAuthException(throwable), listener);
    }

    /**
     * Builds the error, logs it, then notifies the listener only if one was given.
     */
    private void handleSoftAccountCreationError(BlzMobileAuthException exception,
                                                AuthenticationListener listener) {
        BlzMobileAuthError error =
            BlzMobileAuthErrorFactory.create(ErrorCode.GUEST_SOFT_ACCOUNT_CREATION_FAILURE, exception);
        Logger.error(TAG, "[generateGuestSoftAccount] %s", error);
        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Mirrors the branches in getSoftAccountAuthToken, but on success it builds an account from
     * the caller's guest id and logs it in. The listener is used without a null check here, so it
     * must be non-null.
     */
    private void handleSoftAccountAuthResponse(final String bnetGuestId,
                                               final Environment environment,
                                               Response<SoftAccountAuthValue> response,
                                               AuthenticationListener listener) {
        if (response.isSuccessful()) {
            if (response.body() != null) {
                // convert soft account to account and call listener
                BlzAccount account = createBlzAccountFromSoftAccountAuthValue(
                    bnetGuestId, response.body(), environment.getEnvironmentType());

                BlzAccount loggedInAccount = loginAccount(account, environment.getLoginUrl());

                // Falls back to the built account when the manager has no stored copy.
                listener.onAuthenticated(loggedInAccount != null ? loggedInAccount : account);
            } else {
                handleSoftAccountAuthException(
                    new BlzMobileAuthException("Server returned an unexpected response: \n"
                                                   + response.toString()), listener);
            }
        } else {
            String errorBody = RetrofitUtil.getErrorBody(response);
            // Same ERROR_TOKEN check as the token-only path, leading to invalidation and then
            // GUEST_SOFT_ACCOUNT_INVALID_ID.
            if (isInvalidSoftAccountResponse(response)) {
                invalidateBnetGuestId(bnetGuestId);
                BlzMobileAuthError error = BlzMobileAuthErrorFactory
                                               .create(ErrorCode.GUEST_SOFT_ACCOUNT_INVALID_ID,
                                                       new HttpResponseException(errorBody,
                                                                                 response.code()));
                listener.onError(error);
                Logger.error(TAG, error.toString());
            } else {
                // Other non-2xx statuses become GUEST_SOFT_ACCOUNT_AUTHENTICATION_FAILED with the
                // error body and status code.
                handleSoftAccountAuthException(
                    new HttpResponseException(errorBody, response.code()), listener);
            }
        }
    }

    /**
     * OkHttp's toMultimap lowercases header names, so the lowercase key matches any casing the
     * server sends. The check on the value is a case-sensitive substring match.
     */
    private boolean isInvalidSoftAccountResponse(Response<SoftAccountAuthValue> response) {
        Map<String, List<String>> headers = response.headers().toMultimap();

        if (headers.containsKey("x-bnet-authenticate")) {
            List<String> authHeaderValues = headers.get("x-bnet-authenticate");
            // One matching value among several is enough. For example, a value of `Foo
            // error-code="ERROR_TOKEN", x="1"` returns true because the quoted text appears
            // anywhere in it.
            for (String headerValue : authHeaderValues) {
                if (headerValue != null && headerValue.contains("error-code=\"ERROR_TOKEN\"")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps any throwable so that every token-fetch failure is reported as
     * GUEST_SOFT_ACCOUNT_AUTHENTICATION_FAILED.
     */
    private void handleGetSoftAccountAuthTokenException(Throwable throwable,
                                              SoftAccountAuthValueListener listener) {
        handleGetSoftAccountAuthTokenException(new BlzMobileAuthException(throwable), listener);
    }

    /**
     * The listener is called without a null check, so callers of getSoftAccountAuthToken must pass
     * one.
     */
    private void handleGetSoftAccountAuthTokenException(BlzMobileAuthException exception, SoftAccountAuthValueListener
        listener) {
        BlzMobileAuthError error = BlzMobileAuthErrorFactory.create(
            ErrorCode.GUEST_SOFT_ACCOUNT_AUTHENTICATION_FAILED, exception);
        Logger.error(TAG, error.toString());
        listener.onError(error);
    }

    /**
     * Wraps any throwable so that the error factory always receives a BlzMobileAuthException
     * cause.
     */
    private void handleSoftAccountAuthException(Throwable throwable, AuthenticationListener
        listener) {
        handleSoftAccountAuthException(new BlzMobileAuthException(throwable), listener);
    }

    /**
     * Logs first, then notifies; the listener must be non-null.
     */
    private void handleSoftAccountAuthException(BlzMobileAuthException exception,
                                                AuthenticationListener listener) {
        BlzMobileAuthError error = BlzMobileAuthErrorFactory.create(
            ErrorCode.GUEST_SOFT_ACCOUNT_AUTHENTICATION_FAILED, exception);

        Logger.error(TAG, error.toString());
        listener.onError(error);
    }

    /**
     * Connect, read and write all use the same DEFAULT_TIMEOUT, in milliseconds. The redirect
     * interceptor is added before the error interceptor, and OkHttp runs application interceptors
     * in the order they were added.
     */
    private static Retrofit createRetrofitClient() {
        OkHttpClient.Builder client = new OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .addInterceptor(new AuthRedirectInterceptor())
            .addInterceptor(new SoftAccountAuthErrorInterceptor());
        // The logging flag is read only once, when the shared client is built, so changing it
        // later does not affect the existing instance.
        if (MobileAuth.getInstance().getConfigComponent().getConfig().isLoggingEnabled()) {
            HttpLoggingUtils.addLoggingInterceptor(TAG, client);
        }

        // The client is built only after the optional logging interceptor has been added, so that
        // interceptor is included.
        OkHttpClient okHttpClient = client.build();

        // Placeholder base url; every request passes its full url.
        return new Retrofit.Builder().baseUrl("http://something.invalid/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build();
    }

}
