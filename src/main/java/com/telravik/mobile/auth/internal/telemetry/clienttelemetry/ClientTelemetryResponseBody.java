package com.telravik.mobile.auth.internal.telemetry.clienttelemetry;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a client report; only its error message is read.
 */
public class ClientTelemetryResponseBody {

    @SerializedName("error_message")
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
