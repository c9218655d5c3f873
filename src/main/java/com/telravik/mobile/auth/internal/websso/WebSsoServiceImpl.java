/*
 * Builds a Retrofit client for the token endpoint once, in the constructor, and exposes the call
 * as an Rx Single. The Builder collects the login base URL and a timeout, and the private
 * constructor turns these into an OkHttp client with optional logging. getSsoToken then runs each
 * request off the main thread.
 */
package com.telravik.mobile.auth.internal.websso;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.internal.utils.HttpLoggingUtils;
import com.telravik.mobile.auth.internal.utils.Logger;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class WebSsoServiceImpl implements WebSsoService {

    private static final long DEFAULT_TIMEOUT_MS = 20 * 1000L;
    private WebSsoApi webSsoApi;

    private static final String TAG = WebSsoServiceImpl.class.getSimpleName();

    private WebSsoServiceImpl(Builder builder) {

        // Zero or negative means unset, so a Builder that never calls setTimeout gets 20000 ms for
        // connect, read and write alike.
        long timeout = builder.timeout > 0 ? builder.timeout : DEFAULT_TIMEOUT_MS;

        // Create the OkHttpClient
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS);

        // Checked only once, here, so MobileAuth must be initialised before build(), and a later
        // change to the logging setting does not reach this client.
        if (MobileAuth.getInstance().getConfigComponent().getConfig().isLoggingEnabled()) {
            HttpLoggingUtils.addLoggingInterceptor(TAG, okHttpClientBuilder);
        }

        OkHttpClient client = okHttpClientBuilder.build();

        // Create the Retrofit API Client
        this.webSsoApi = new Retrofit.Builder()
                .baseUrl(builder.loginUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(WebSsoApi.class);
    }

    @Override
    public Single<SsoTokenResponse> getSsoToken(GenerateSsoTokenRequest request) {
        // Nothing is sent until subscription. The call then runs on the io scheduler, is logged on
        // success or failure, and its outcome is delivered on the Android main thread.
        return webSsoApi.generateSsoToken(request)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(ssoTokenResponse -> Logger.verbose(TAG, "WebSSO Token " +
                        ssoTokenResponse.toString()))
                .doOnError(e -> Logger.error(TAG, "Error retrieving WebSSO Token: " + e))
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static class Builder {
        private String loginUrl;
        private long timeout;

        /**
         * Stored as a string for Retrofit's baseUrl, which requires the path to end with a slash
         * so that the relative login/sso/generate path resolves under it.
         */
        public Builder setLoginUrl(HttpUrl loginUrl) {
            this.loginUrl = loginUrl.toString();
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public Builder setTimeout(long timeoutInMS) {
            this.timeout = timeoutInMS;
            return this;
        }

        public WebSsoServiceImpl build() {
            return new WebSsoServiceImpl(this);
        }
    }
}
