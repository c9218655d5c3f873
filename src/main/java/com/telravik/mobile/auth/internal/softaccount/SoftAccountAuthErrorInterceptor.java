/*
 * Checks every response for x-bnet-authenticate headers and parses them with
 * XBnetAuthHeaderParser. When getBattlenetTokenElement returns an element, the response is
 * replaced by a 400 plain-text body naming that element's error-code attribute. In every other
 * case the response is returned unchanged.
 */
package com.telravik.mobile.auth.internal.softaccount;

import java.io.IOException;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SoftAccountAuthErrorInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = chain.proceed(request);
        Headers headers =  response.headers();

        // OkHttp's toMultimap lowercases header names, so this lowercase key matches any casing
        // the server sends, and it yields every value when the header repeats.
        List<String> xBnetAuthHeaders = headers.toMultimap().get("x-bnet-authenticate");
        if (xBnetAuthHeaders != null) {
            XBnetAuthHeaderParser xBnetAuthHeaderParser = new XBnetAuthHeaderParser();
            List<XBnetAuthHeaderParser.HeaderElement> headerElements = xBnetAuthHeaderParser.parseHeaderElementList(xBnetAuthHeaders);
            XBnetAuthHeaderParser.HeaderElement battlenetHeaderElement = xBnetAuthHeaderParser.getBattlenetTokenElement(headerElements);
            if (battlenetHeaderElement != null) {
                // The body is replaced, so it is closed to release the connection.
                response.close();
                // newBuilder keeps the original headers; only the status and body change.
                return response.newBuilder()
                        .code(400)
                        .body(ResponseBody.create(MediaType.parse("text/plain"), "Soft Account ID is invalid - Error Code: " + battlenetHeaderElement.getAttributes().get("error-code")))
                        .build();
            }
        }
        return response;
    }
}
