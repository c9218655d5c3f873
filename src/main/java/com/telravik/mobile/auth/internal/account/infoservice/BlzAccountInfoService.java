/*
 * Builds a Retrofit client for the account info endpoint and exposes one call that sends the token
 * and returns the HTTP response as an RxJava Single. The Builder gathers the base URL, an optional
 * base OkHttpClient and a timeout, and the private constructor turns them into the Retrofit
 * interface. Each request runs on the IO scheduler, is logged on success or failure, and delivers
 * its result on the Android main thread. BlzAccountInfoValue is the Gson-mapped reply.
 */
package com.telravik.mobile.auth.internal.account.infoservice;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.internal.utils.HttpLoggingUtils;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.google.gson.annotations.SerializedName;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class BlzAccountInfoService {
    private static final String TAG = BlzAccountInfoService.class.getSimpleName();
    /**
     * In milliseconds; applied when the builder's timeout is zero or negative.
     */
    private static final long DEFAULT_TIMEOUT = 5000;

    private final AccountInfoServiceApi accountInfoServiceApi;

    private BlzAccountInfoService(Builder builder) {
        // A builder whose setTimeout was never called keeps 0, so the timeout becomes 5000 ms;
        // setTimeout(2000) gives 2000 ms.
        final long timeout = builder.timeout > 0 ? builder.timeout : DEFAULT_TIMEOUT;

        // Deriving from a supplied client keeps its other settings, while the timeouts set below
        // replace its own.
        OkHttpClient.Builder httpClientBuilder = builder.httpClient != null
                ? builder.httpClient.newBuilder()
                : new OkHttpClient.Builder();

        // The same value applies to connecting, reading and writing.
        httpClientBuilder
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS);

        // The logging flag is read once at construction, so changing it later does not affect an
        // already built service.
        if (MobileAuth.getInstance().getConfigComponent().getConfig().isLoggingEnabled()) {
            HttpLoggingUtils.addLoggingInterceptor(TAG, httpClientBuilder);
        }

        // Gson serializes the request body and parses BlzAccountInfoValue; the RxJava2 adapter
        // lets the interface return a Single.
        accountInfoServiceApi = new Retrofit.Builder()
                .baseUrl(builder.serviceUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClientBuilder.build())
                .build()
                .create(AccountInfoServiceApi.class);
    }

    /**
     * Because the element type is Response, HTTP error statuses are emitted as successes and only
     * transport or parsing failures reach onError.
     */
    public Single<Response<BlzAccountInfoValue>> getAccountInfo(String authToken) {
        // subscribeOn puts the call on the IO scheduler, and observeOn comes last so both log
        // hooks run there while subscribers are called back on the main thread.
        return accountInfoServiceApi.getAccountInfo(new BlzAccountInfoRequestBody(authToken))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(
                        response -> Logger.verbose(TAG, "AccountInfoService response:\n" + response))
                .doOnError(
                        throwable -> Logger.error(TAG, "Error retrieving AccountInfo", throwable))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Produces the same name#code form that AccountInfoUpdater builds inline.
     */
    public static String getBattleTagFromResponse(BlzAccountInfoValue blzAccountInfoValue) {
        return blzAccountInfoValue.getBattleTagName() + "#" + blzAccountInfoValue.getBattleTagCode();
    }

    public static class Builder {
        private final String serviceUrl;
        private OkHttpClient httpClient;
        /**
         * Stays 0 unless set, which the constructor treats as the default timeout.
         */
        private long timeout;

        public Builder(String serviceUrl) {
            // Retrofit requires a base URL ending in "/", so a URL ending in "api" becomes
            // ".../api/"; a null URL throws here.
            this.serviceUrl = serviceUrl.endsWith("/") ? serviceUrl : (serviceUrl + "/");
        }

        public Builder setHttpClient(OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public BlzAccountInfoService build() {
            return new BlzAccountInfoService(this);
        }
    }

    /**
     * Gson fills these fields from the snake_case JSON keys; a key absent from the reply leaves
     * its field null.
     */
    public static class BlzAccountInfoValue {
        @SerializedName("display_name")
        private String displayName;

        @SerializedName("account_id")
        private String accountId;

        @SerializedName("account_name")
        private String accountName;

        @SerializedName("battle_tag_name")
        private String battleTagName;

        @SerializedName("battle_tag_code")
        private String battleTagCode;

        public BlzAccountInfoValue() {

        }

        /**
         * Builds a value directly without going through Gson.
         */
        public BlzAccountInfoValue(String displayName, String accountId, String accountName, String battleTagName, String battleTagCode) {
            this.displayName = displayName;
            this.accountId = accountId;
            this.accountName = accountName;
            this.battleTagName = battleTagName;
            this.battleTagCode = battleTagCode;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getBattleTagName() {
            return battleTagName;
        }

        public String getBattleTagCode() {
            return battleTagCode;
        }

        @Override
        public String toString() {
            return "BlzAccountInfoValue{" +
                    "displayName='" + displayName + '\'' +
                    ", accountId='" + accountId + '\'' +
                    ", accountName='" + accountName + '\'' +
                    ", battleTagName='" + battleTagName + '\'' +
                    ", battleTagCode='" + battleTagCode + '\'' +
                    '}';
        }
    }
}
