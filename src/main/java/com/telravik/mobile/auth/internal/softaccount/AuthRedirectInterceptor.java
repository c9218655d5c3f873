/*
 * Rewrites a 302 redirect whose Location points at localhost into a made-up response carrying the
 * sign-in result. The ST and accountId query parameters become a 200 JSON body of
 * SoftAccountAuthValue, or a 412 plain-text body if either is missing or empty. Responses that are
 * not 302, have no Location, fail to parse or point at another host pass through unchanged.
 */
package com.telravik.mobile.auth.internal.softaccount;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AuthRedirectInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (isRedirect(response)) {
            HttpUrl authRedirectUrl = parseAuthRedirect(response);
            if (isValidAuthRedirect(authRedirectUrl)) {
                response = buildAuthResponseFromRedirect(response, authRedirectUrl);
            }
        }
        return response;
    }

    private boolean isRedirect(Response response) {
        return response.code() == 302;
    }

    private HttpUrl parseAuthRedirect(Response response) {
        String header = response.header("Location");
        if (header == null) { return null; }
        header = header.replace("localhost:0", "localhost");
        return HttpUrl.parse(header);
    }

    // only the case where the redirect is to localhost is supported
    private boolean isValidAuthRedirect(HttpUrl url) {
        if (url == null) {return false;}
        return url.host().equals("localhost");
    }

    private Response buildAuthResponseFromRedirect(Response response, HttpUrl authRedirectUrl) {
        // Both answers replace the redirect's body, so it is closed to release the connection.
        response.close();
        String ST = authRedirectUrl.queryParameter("ST");
        String accountId = authRedirectUrl.queryParameter("accountId");
        if ((TextUtils.isEmpty(ST))|| TextUtils.isEmpty(accountId)) {
            // newBuilder keeps the original headers, including Location, and replaces only the
            // code and body.
            return response.newBuilder()
                    .code(412)
                    .body(ResponseBody.create(
                            MediaType.parse("text/plain"),
                            "Expected parameters were not present. ST=" + ST + ", accountId=" + accountId
                    ))
                    .build();
        }

        // ST is stored as authToken, so Gson writes the keys "authToken" and "accountId".
        SoftAccountAuthValue authValue = new SoftAccountAuthValue(ST, accountId);
        Gson gson = new GsonBuilder().create();

        return response.newBuilder()
                .code(200)
                .body(ResponseBody.create(MediaType.parse("application/json"), gson.toJson(authValue)))
                .build();
    }
}
