/*
 * Defines how a single sign-on token is fetched and the Gson-mapped request and reply bodies that
 * go with it. A caller builds a GenerateSsoTokenRequest, the implementation sends it and emits a
 * SsoTokenResponse, and the reply's result string is then matched against the STATUS constants.
 */
package com.telravik.mobile.auth.internal.websso;

import com.google.gson.annotations.SerializedName;
import com.telravik.mobile.auth.internal.utils.ToStringUtils;

import io.reactivex.Single;

public interface WebSsoService {

    Single<SsoTokenResponse> getSsoToken(GenerateSsoTokenRequest request);

    /**
     * Gson writes these fields under the JSON names given. The constructor takes the login ticket
     * first, then program, platform and client version, an order that differs from the fields.
     */
    class GenerateSsoTokenRequest {
        @SerializedName("platform_id")
        String platformId;
        @SerializedName("client_version")
        int clientVersion;
        @SerializedName("program_id")
        String programId;
        @SerializedName("login_ticket")
        String authToken;

        public GenerateSsoTokenRequest(String authToken, String programId,
                                       String platformId, int clientVersion) {
            this.authToken = authToken;
            this.programId = programId;
            this.platformId = platformId;
            this.clientVersion = clientVersion;
        }
    }

    @SuppressWarnings("WeakerAccess")
    class SsoTokenResponse {

        /**
         * Compared against the result field by WebSsoResponseHandler; any other string falls to
         * its unknown-error branch.
         */
        public static final String STATUS_SUCCESS = "SUCCESS";
        public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
        public static final String STATUS_INTERNAL_SERVER_ERROR = "INTERNAL_SERVER_ERROR";
        public static final String STATUS_ACCOUNT_NOT_FOUND = "ACCOUNT_NOT_FOUND";
        public static final String STATUS_INVALID_APPLICATION = "INVALID_APPLICATION";
        public static final String STATUS_INVALID_ACCOUNT_STATUS = "INVALID_ACCOUNT_STATUS";
        public static final String STATUS_INVALID_LOGIN_TOKEN = "INVALID_LOGIN_TOKEN";
        public static final String STATUS_UNKNOWN = "UNKNOWN";

        /**
         * Read from the JSON key authentication_token.
         */
        @SerializedName("authentication_token")
        String ssoToken;
        String result;

        public String getSsoToken() {
            return ssoToken;
        }

        public void setSsoToken(String ssoToken) {
            this.ssoToken = ssoToken;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        /**
         * The SSO token goes in the sensitive argument, so the verbose success log does not record
         * it.
         */
        @Override
        public String toString() {
            return ToStringUtils.convertSensitiveObjectToString("SsoTokenResponse",
                    "result='" + result + '\'',
                    "ssoToken='" + ssoToken + '\'');
        }
    }
}
