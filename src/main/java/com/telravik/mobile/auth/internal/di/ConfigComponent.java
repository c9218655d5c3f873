/*
 * Builds and holds the dependencies shared across the SDK: application context, account manager,
 * config, account type, an HTTP client and client telemetry objects. The four-argument constructor
 * creates an OkHttpClient with 5-second timeouts and optional logging, then delegates to the
 * five-argument constructor. That constructor reads the app version name and real display metrics,
 * then builds the telemetry service and sender on the same client. The seven-argument constructor
 * does the same reads but takes the telemetry objects ready-made. Getters expose the results, and
 * with no setters everything stays fixed once construction ends.
 */
package com.telravik.mobile.auth.internal.di;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.telravik.mobile.auth.MobileAuthConfig;
import com.telravik.mobile.auth.internal.account.manager.MasdkAccountManager;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.ClientTelemetrySender;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.ClientTelemetryService;
import com.telravik.mobile.auth.internal.utils.HttpLoggingUtils;
import com.telravik.mobile.auth.internal.utils.UserAgentFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import static com.telravik.mobile.auth.internal.constants.AuthConstants.Http.DEFAULT_TIMEOUT;

public class ConfigComponent {

    public static final String TAG = ConfigComponent.class.getSimpleName();
    private static final String TAG_OK_HTTP = "OkHttp";

    private Context applicationContext;
    private MasdkAccountManager masdkAccountManager;
    private MobileAuthConfig config;
    private String accountType;
    private OkHttpClient okHttpClient;

    private String appVersionName;
    private DisplayMetrics displayMetrics;

    private ClientTelemetryService clientTelemetryService;
    private ClientTelemetrySender clientTelemetrySender;

    public ConfigComponent(Context applicationContext, MasdkAccountManager masdkAccountManager,
                           MobileAuthConfig config, String accountType) {
        // configureHttpClient is static because an argument to this(...) cannot use the instance,
        // which does not exist until the delegated constructor runs.
        this(applicationContext, masdkAccountManager, config, accountType,
            configureHttpClient(new OkHttpClient(), config.isLoggingEnabled())
        );
    }

    public ConfigComponent(Context applicationContext, MasdkAccountManager masdkAccountManager,
                           MobileAuthConfig config, String accountType, OkHttpClient okHttpClient) {
        // Keeps the application context rather than whatever context was passed, so the long-lived
        // component does not hold on to an Activity or other short-lived context.
        this.applicationContext = applicationContext.getApplicationContext();
        this.masdkAccountManager = masdkAccountManager;
        this.config = config;
        this.accountType = accountType;
        this.okHttpClient = okHttpClient;

        // Configure telemetry support
        this.appVersionName = UserAgentFactory.getClientVersionName(this.applicationContext);
        // getRealMetrics fills in the full display size, including areas taken by system
        // decorations. The version name and metrics are computed before the sender is built
        // because the sender receives them.
        this.displayMetrics = new DisplayMetrics();
        ((WindowManager) this.applicationContext.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay()
            .getRealMetrics(this.displayMetrics);

        // The telemetry service gets the same client, so its calls share the timeouts and any
        // logging interceptor set in configureHttpClient.
        this.clientTelemetryService = new ClientTelemetryService(okHttpClient, config.getEnvironment());
        this.clientTelemetrySender = new ClientTelemetrySender(
            clientTelemetryService, config.getAppId(), appVersionName, displayMetrics
        );
    }

    /**
     * Config's environment and app id are not applied to the passed telemetry objects, and the
     * version name and metrics read here are not handed to them.
     */
    public ConfigComponent(Context applicationContext, MasdkAccountManager masdkAccountManager,
                           MobileAuthConfig config, String accountType, OkHttpClient okHttpClient,
                           ClientTelemetryService clientTelemetryService, ClientTelemetrySender clientTelemetrySender) {
        this.applicationContext = applicationContext.getApplicationContext();
        this.masdkAccountManager = masdkAccountManager;
        this.config = config;
        this.accountType = accountType;
        this.okHttpClient = okHttpClient;

        // Configure telemetry support
        this.appVersionName = UserAgentFactory.getClientVersionName(this.applicationContext);
        this.displayMetrics = new DisplayMetrics();
        ((WindowManager) this.applicationContext.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay()
            .getRealMetrics(this.displayMetrics);

        this.clientTelemetryService = clientTelemetryService;
        this.clientTelemetrySender = clientTelemetrySender;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public MasdkAccountManager getMasdkAccountManager() {
        return masdkAccountManager;
    }

    public MobileAuthConfig getConfig() {
        return config;
    }

    public String getAccountType() {
        return accountType;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public ClientTelemetrySender getClientTelemetrySender() {
        return clientTelemetrySender;
    }

    private static OkHttpClient configureHttpClient(OkHttpClient httpClient, boolean isLoggingEnabled) {

        // newBuilder starts from the given client's settings, and build returns a new client,
        // leaving the argument unchanged.
        OkHttpClient.Builder clientBuilder = httpClient.newBuilder();

        clientBuilder
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);

        // Enabling logging will log out the entire network traffic, including sensitive info like
        // tokens and passwords in specific situations. Therefore, we only enable network logging
        // when set by the caller via MobileAuthConfig.
        if (isLoggingEnabled) {
            HttpLoggingUtils.addLoggingInterceptor(TAG_OK_HTTP, clientBuilder);
        }

        return clientBuilder.build();
    }
}
