/*
 * Holds one telemetry report as a Gson-serialisable object whose fields map to snake_case JSON
 * keys through SerializedName. Caller-supplied values pass through the nested Builder, while the
 * constructor fills the platform, SDK, OS and device fields itself and stamps the creation time.
 * The success flag starts true and is cleared only when the builder receives a non-null error code
 * or error message.
 */
package com.telravik.mobile.auth.internal.telemetry.clienttelemetry;

import android.os.Build;
import android.util.DisplayMetrics;

import com.telravik.mobile.auth.BuildConfig;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.google.gson.annotations.SerializedName;

public class ClientTelemetryBody {

    @SerializedName("app_id")
    private String appId;

    // A platform ID of And : Android device
    @SerializedName("platform_id")
    private String platformId;

    @SerializedName("sdk_version")
    private String sdkVersion;

    @SerializedName("flow_type")
    private String flowType;

    @SerializedName("flow_stage")
    private String flowStage;

    @SerializedName("flow_tracking_id")
    private String flowTrackingId;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("os_version")
    private String osVersion;

    @SerializedName("device_model")
    private String deviceModel;

    @SerializedName("network_type")
    private String networkType;

    @SerializedName("display_width")
    private String displayWidth;

    @SerializedName("display_height")
    private String displayHeight;

    @SerializedName("display_density")
    private String displayDensity;

    /**
     * Milliseconds since the epoch, taken when build() runs rather than when the reported event
     * happened.
     */
    @SerializedName("client_timestamp")
    private long clientTimestamp;

    /**
     * Serialised under its own name, success, as it has no SerializedName annotation; it is false
     * once any error detail was given to the builder.
     */
    private boolean success;

    @SerializedName("error_code")
    private String errorCode;

    @SerializedName("error_message")
    private String errorMessage;

    /**
     * Copies the builder's values and reads the rest from the platform at construction time; for
     * example a manufacturer of Foo and model Bar gives device_model "Foo Bar". displayMetrics
     * must have been set on the builder, since its widthPixels, heightPixels and densityDpi are
     * read here and stored as decimal strings, so 1080 becomes "1080".
     */
    private ClientTelemetryBody(Builder builder) {
        this.appId = builder.appId;
        this.platformId = "And";
        this.sdkVersion = "masdk/" + BuildConfig.CLIENT_TELEMETRY_SDK_VERSION;
        this.flowType = builder.flowType;
        this.flowStage = builder.flowStage;
        this.flowTrackingId = builder.flowTrackingId;
        this.appVersion = builder.appVersion;
        this.osVersion = android.os.Build.VERSION.RELEASE;
        this.deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        this.networkType = builder.networkType;
        this.displayWidth = String.valueOf(builder.displayMetrics.widthPixels);
        this.displayHeight = String.valueOf(builder.displayMetrics.heightPixels);
        this.displayDensity = String.valueOf(builder.displayMetrics.densityDpi);
        this.clientTimestamp = System.currentTimeMillis();
        this.success = builder.success;
        this.errorCode = builder.errorCode;
        this.errorMessage = builder.errorMessage;
    }

    /**
     * Collects the per-report values; any field left unset stays null, except success, which
     * defaults to true.
     */
    public static class Builder {

        private String appId;
        private String flowType;
        private String flowStage;
        private String flowTrackingId;
        private String appVersion;
        private String networkType;
        private DisplayMetrics displayMetrics;
        private boolean success = true;
        private String errorCode;
        private String errorMessage;

        public Builder appId(String appId) {
            this.appId = appId;

            return this;
        }

        /**
         * Stores only the enum's string value, so the body carries plain text; the argument must
         * not be null because getValue() is called at once.
         */
        public Builder flowType(WebFlowType webFlowType) {
            this.flowType = webFlowType.getValue();

            return this;
        }

        /**
         * Same as flowType: the stage's string, such as "init", is kept.
         */
        public Builder flowStage(FlowStage flowStage) {
            this.flowStage = flowStage.getValue();

            return this;
        }

        public Builder flowTrackingId(String flowTrackingId) {
            this.flowTrackingId = flowTrackingId;

            return this;
        }

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;

            return this;
        }

        public Builder networkType(String networkType) {
            this.networkType = networkType;

            return this;
        }

        public Builder displayMetrics(DisplayMetrics displayMetrics) {
            this.displayMetrics = displayMetrics;

            return this;
        }

        /**
         * A null code is ignored and leaves success unchanged, so the service can pass null for a
         * report without an error and still send it as successful.
         */
        public Builder errorCode(String errorCode) {
            if (errorCode == null) {
                return this;
            }

            this.errorCode = errorCode;

            // Setting success to false when an error code is provided
            this.success = false;

            return this;
        }

        /**
         * Follows the same null rule as errorCode; either method alone clears success, and no
         * builder method sets it back to true.
         */
        public Builder errorMessage(String errorMessage) {
            if (errorMessage == null) {
                return this;
            }

            this.errorMessage = errorMessage;

            // Setting success to false when an error message is provided
            this.success = false;

            return this;
        }

        /**
         * Each call creates a new body with a new timestamp, so one builder can produce several
         * bodies, though its success flag stays as last set.
         */
        public ClientTelemetryBody build() {
            return new ClientTelemetryBody(this);
        }
    }
}
