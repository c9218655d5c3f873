/*
 * Turns a token-service reply into either the token or a mapped error, and builds the web login
 * address that carries the token. Both methods are static and keep no state; on success a caller
 * passes the token, a base URL and a return reference to constructUrlFromSsoToken.
 */
package com.telravik.mobile.auth.internal.websso;

import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.Result;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;

import okhttp3.HttpUrl;

public class WebSsoResponseHandler {

    private static final String PATH_SEGMENT_LOGIN_SSO = "login/sso";
    static final String QUERY_PARAM_TOKEN = "token";
    static final String QUERY_PARAM_REF = "ref";

    /**
     * Each known status maps to its own error code; getResult() must be non-null, since switching
     * on a null String throws NullPointerException.
     */
    @SuppressWarnings("checkstyle:MissingSwitchDefault")
    public static Result<String> handleResponse(WebSsoService.SsoTokenResponse response) {
        switch (response.getResult()) {
            case WebSsoService.SsoTokenResponse.STATUS_SUCCESS:
                return Result.data(response.getSsoToken());
            case WebSsoService.SsoTokenResponse.STATUS_INVALID_REQUEST:
                return Result.error(BlzMobileAuthErrorFactory.create(ErrorCode.WEB_SSO_SERVICE_INVALID_REQUEST));
            case WebSsoService.SsoTokenResponse.STATUS_INTERNAL_SERVER_ERROR:
                return Result.error(BlzMobileAuthErrorFactory.create(ErrorCode.WEB_SSO_SERVICE_INTERNAL_SERVER_ERROR));
            case WebSsoService.SsoTokenResponse.STATUS_ACCOUNT_NOT_FOUND:
                return Result.error(BlzMobileAuthErrorFactory.create(ErrorCode.WEB_SSO_SERVICE_ACCOUNT_NOT_FOUND));
            case WebSsoService.SsoTokenResponse.STATUS_INVALID_APPLICATION:
                return Result.error(BlzMobileAuthErrorFactory.create(ErrorCode.WEB_SSO_SERVICE_INVALID_APPLICATION));
            case WebSsoService.SsoTokenResponse.STATUS_INVALID_ACCOUNT_STATUS:
                return Result.error(BlzMobileAuthErrorFactory.create(ErrorCode.WEB_SSO_SERVICE_INVALID_ACCOUNT_STATUS));
            case WebSsoService.SsoTokenResponse.STATUS_INVALID_LOGIN_TOKEN:
                return Result.error(BlzMobileAuthErrorFactory.create(ErrorCode.WEB_SSO_SERVICE_INVALID_LOGIN_TOKEN));
            // An explicit UNKNOWN and any string not listed above both end up as the unknown-error
            // code.
            case WebSsoService.SsoTokenResponse.STATUS_UNKNOWN:
            default:
                return Result.error(BlzMobileAuthErrorFactory.create(ErrorCode.WEB_SSO_SERVICE_UNKNOWN_ERROR));
        }
    }

    public static String constructUrlFromSsoToken(String ssoToken,
                                                  HttpUrl baseUrl,
                                                  String refUrl) {
        // addPathSegments splits on the slash, appending login then sso to the base path. The
        // token is percent-encoded here, but refUrl is added as already encoded, so the caller
        // must encode it first. With a base path of / this gives /login/sso?token=...&ref=...
        return baseUrl.newBuilder()
                .addPathSegments(PATH_SEGMENT_LOGIN_SSO)
                .addQueryParameter(QUERY_PARAM_TOKEN, ssoToken)
                .addEncodedQueryParameter(QUERY_PARAM_REF, refUrl)
                .build()
                .toString();
    }
}
