/*
 * Builds telemetry reports and posts them through a Retrofit API created once in the constructor
 * against the environment's login URL. The two postClientReport overloads share one path: the one
 * without an error delegates with a null error, and the full one turns the error into code and
 * message strings, fills a ClientTelemetryBody through its builder and returns the API call as an
 * RxJava Single. The Single does its network work on the io scheduler and delivers its result on
 * the Android main thread; nothing is sent until a caller subscribes.
 */
package com.telravik.mobile.auth.internal.telemetry.clienttelemetry;

import android.util.DisplayMetrics;

import com.telravik.mobile.auth.environment.Environment;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ClientTelemetryService {

    public static final String TAG = ClientTelemetryService.class.getSimpleName();

    private ClientTelemetryApi clientTelemetryApi;

    /**
     * The client and environment are used only here, so every later report goes to the same base
     * URL through the same OkHttpClient.
     */
    public ClientTelemetryService(OkHttpClient okHttpClient, Environment environment) {
        this.clientTelemetryApi = configureRetrofitApiForEnvironment(environment, okHttpClient);
    }

    public Single<Response<ClientTelemetryResponseBody>> postClientReport(String appId,
                                                                          String flowTrackingId,
                                                                          WebFlowType webFlowType,
                                                                          FlowStage flowStage,
                                                                          String appVersion,
                                                                          DisplayMetrics displayMetrics) {
        return postClientReport(appId,
                flowTrackingId,
                webFlowType,
                flowStage,
                null,
                appVersion,
                displayMetrics);
    }

    public Single<Response<ClientTelemetryResponseBody>> postClientReport(String appId,
                                                                          String flowTrackingId,
                                                                          WebFlowType webFlowType,
                                                                          FlowStage flowStage,
                                                                          BlzMobileAuthError error,
                                                                          String appVersion,
                                                                          DisplayMetrics displayMetrics) {
        // A null error leaves both strings null, which the builder ignores, so success stays true;
        // with an error, the code becomes the text of getCode(), for example 42 gives "42", and
        // the message is the error's toString().
        boolean errorIsNull = error == null;
        String errorCode = errorIsNull ? null : String.valueOf(error.getCode());
        String errorMessage = errorIsNull ? null : error.toString();

        ClientTelemetryBody clientTelemetryBody =
                new ClientTelemetryBody.Builder()
                .appId(appId)
                .appVersion(appVersion)
                .flowTrackingId(flowTrackingId)
                .flowType(webFlowType)
                .flowStage(flowStage)
                .errorCode(errorCode)
                .errorMessage(errorMessage)
                .displayMetrics(displayMetrics)
                .build();

        // subscribeOn moves the HTTP call off the subscribing thread and observeOn brings the
        // response back to the main thread, so subscriber callbacks may touch UI state.
        return clientTelemetryApi.postClientReport(clientTelemetryBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The Gson converter writes the body with its SerializedName keys and the RxJava2 call adapter
     * lets the API interface return a Single; the base URL is the environment's login URL.
     */
    private ClientTelemetryApi configureRetrofitApiForEnvironment(Environment environment, OkHttpClient
            okHttpClient) {
        HttpUrl tassadarBaseUrl = environment.getLoginUrl();

        return new Retrofit.Builder()
                .baseUrl(tassadarBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build()
                .create(ClientTelemetryApi.class);
    }
}
