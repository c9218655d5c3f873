/*
 * Adds an OkHttp logging interceptor at BASIC level, which logs request and response lines without
 * headers or bodies, sending each line to Logger under the given tag.
 */
package com.telravik.mobile.auth.internal.utils;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLoggingUtils {

    public static void addLoggingInterceptor(String tag, OkHttpClient.Builder builder) {
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor(message -> Logger.info(tag, message));
        logger.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logger);
    }

    private HttpLoggingUtils() {
    }
}
