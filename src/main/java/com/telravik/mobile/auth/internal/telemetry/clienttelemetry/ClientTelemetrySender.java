/*
 * Sends client telemetry for a web flow through ClientTelemetryService, reusing the app ID, app
 * version name and display metrics given at construction for every report. sendEvent reports a
 * flow stage, and sendError reports a failure as the complete stage with the error attached. Both
 * fire and forget: each subscribes to the returned Single and only logs the outcome, so callers
 * get no result and no exception.
 */
package com.telravik.mobile.auth.internal.telemetry.clienttelemetry;

import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.google.gson.JsonParseException;
import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.RetrofitUtil;

public class ClientTelemetrySender {

    public static final String TAG = ClientTelemetrySender.class.getSimpleName();

    private ClientTelemetryService clientTelemetryService;
    private String appId;
    private String appVersionName;
    private DisplayMetrics displayMetrics;

    public ClientTelemetrySender(ClientTelemetryService clientTelemetryService, String appId,
                                 String appVersionName, DisplayMetrics displayMetrics) {
        this.clientTelemetryService = clientTelemetryService;
        this.appId = appId;
        this.appVersionName = appVersionName;
        this.displayMetrics = displayMetrics;
    }

    public void sendEvent(@NonNull String trackingId, @NonNull WebFlowType webFlowType,
                          @NonNull FlowStage flowStage) {
                clientTelemetryService.postClientReport(
                        appId, trackingId, webFlowType, flowStage, appVersionName, displayMetrics)
                        .subscribe(response -> {
                            // isSuccessful() is true for HTTP codes 200 to 299; any other code
                            // takes the error branch, which logs the failure and does not retry.
                            if (response.isSuccessful()) {
                                Logger.info(TAG, "Client Report Successful: %s", response.toString());
                            } else {
                                // Retrofit keeps a non-2xx body apart from body(), so it is parsed here.
                                ClientTelemetryResponseBody errorBody = null;
                                try {
                                    errorBody = MobileAuth.getInstance().getSdkComponent().getGson().fromJson(
                                            RetrofitUtil.getErrorBody(response), ClientTelemetryResponseBody.class);
                                } catch (JsonParseException e) {
                                    // Not JSON: the generic message below is logged.
                                }
                                // fromJson returns null for empty input, and the catch above
                                // leaves errorBody null on malformed input; both cases log the
                                // UNKNOWN_ERROR message instead of a server message.
                                String errorMessage = (errorBody == null)
                                        ? ErrorCode.UNKNOWN_ERROR.getMessage()
                                        : errorBody.getErrorMessage();
                                Logger.error(TAG, errorMessage);
                            }
                        }, throwable -> Logger.error(TAG, "Unable to send Tassadar Telemetry", throwable)
                );
    }

    /**
     * Always reports FlowStage.COMPLETE, so an error ends the flow in the telemetry; the service
     * turns the error into error_code and error_message, which marks the body unsuccessful. Any
     * HTTP reply, 2xx or not, is logged at info level without reading its error body.
     */
    public void sendError(@NonNull String trackingId, @NonNull WebFlowType webFlowType,
                          @NonNull BlzMobileAuthError error) {
        clientTelemetryService.postClientReport(
                appId,
                trackingId,
                webFlowType,
                FlowStage.COMPLETE,
                error,
                appVersionName,
                displayMetrics)
                .subscribe(response -> Logger.info(TAG, "Client Report Sent: %s", response.toString()),
                        throwable -> Logger.error(TAG, "Unable to send Tassadar Telemetry", throwable)
                );
    }
}
