/*
 * Fetches GeoIP info over HTTP from one of two fixed endpoints, chosen by whether the environment
 * is global or CN. The Builder collects an optional OkHttp client, the environment type and a
 * timeout, and the private constructor turns these into a Retrofit-backed Api proxy. When no
 * client is supplied, the constructor builds one with the timeout on connect, read and write, plus
 * a logging interceptor if the SDK config enables logging. getGeoIpResponse makes the call on the
 * io scheduler and delivers the result on the Android main thread.
 */
package com.telravik.mobile.auth.internal.geoip;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.geoip.GeoIpInfo;
import com.telravik.mobile.auth.internal.utils.HttpLoggingUtils;
import com.telravik.mobile.auth.internal.utils.Logger;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class GeoIpServiceImpl implements GeoIpService {

    private static final String TAG = GeoIpServiceImpl.class.getSimpleName();
    private final String GLOBAL_URL = "https://account.battle.net/geoip";
    private final String CN_URL = "https://account.battlenet.com.cn/geoip";

    private final String url;
    private final Api api;

    private GeoIpServiceImpl(Builder builder) {
        // Any environment that is not global uses the CN url; the choice is fixed once the service
        // is built.
        url = builder.environmentType.isGlobal() ? GLOBAL_URL : CN_URL;

        long timeout = DEFAULT_TIMEOUT;
        // A timeout of zero or less falls back to DEFAULT_TIMEOUT, so setTimeout(-1) or no call at
        // all gives 5000 ms, while setTimeout(2000) gives 2000 ms.
        if (builder.timeout > 0) {
            timeout = builder.timeout;
        }

        OkHttpClient httpClient = builder.httpClient;
        // A supplied client is used as is, so the timeout and logging settings here apply only to
        // the default client.
        if (httpClient == null) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS);

            // The global config is read only when the default client is built.
            boolean isLoggingEnabled = MobileAuth.getInstance().getConfigComponent().getConfig().isLoggingEnabled();
            if (isLoggingEnabled) {
                HttpLoggingUtils.addLoggingInterceptor(TAG, clientBuilder);
            }

            httpClient = clientBuilder.build();
        }

        api = new Retrofit.Builder()
                // Retrofit requires a base url, but requests pass the full GeoIP url via @Url,
                // so this one is never used.
                .baseUrl("http://something.invalid/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build()
                .create(GeoIpServiceImpl.Api.class);
    }

    @Override
    public Single<Response<GeoIpInfo>> getGeoIpResponse() {
        // subscribeOn moves the request off the caller's thread, and the logging callbacks run
        // before observeOn switches delivery to the main thread. Because the result is a Response,
        // an HTTP error status arrives as a success; only transport or parsing failures reach
        // doOnError.
        return api.getGeoIp(url)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(response -> Logger.verbose(TAG, "Retrieved GeoIp info " + response.body()))
                .doOnError(throwable -> Logger.error(TAG, "Error retrieving GeoIp info: " + throwable))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private interface Api {

        @GET
        Single<Response<GeoIpInfo>> getGeoIp(@Url String url);
    }

    /**
     * Unset fields stay null or 0, and the constructor treats these as no custom client and the
     * default timeout.
     */
    @SuppressWarnings({"UnusedReturnValue", "unused"})
    public static class Builder {

        private OkHttpClient httpClient;
        private EnvironmentType environmentType;
        private long timeout;

        public Builder setHttpClient(OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder setEnvironmentType(EnvironmentType environmentType) {
            this.environmentType = environmentType;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public GeoIpServiceImpl build() {
            return new GeoIpServiceImpl(this);
        }
    }
}
