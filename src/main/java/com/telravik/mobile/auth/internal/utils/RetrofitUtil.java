package com.telravik.mobile.auth.internal.utils;

import androidx.annotation.NonNull;

import java.io.IOException;

import retrofit2.Response;

public final class RetrofitUtil {
    private RetrofitUtil() {
        // Hide
    }

    /**
     * A convenience method for extracting and parsing the non-null response object from a
     * response.
     *
     * @param response the response to read the body from
     * @param <T> the type of the response body
     * @return the response object
     * @throws RuntimeException if the response body is null
     */
    @NonNull
    public static <T> T getResponseObject(@NonNull Response<T> response) throws RuntimeException {
        // body() is null for unsuccessful responses and for empty bodies, so both cases throw.
        T responseObject = response.body();

        if (responseObject == null) {
            throw new RuntimeException("Unable to parse response body");
        }

        return responseObject;
    }

    /**
     * A convience method for getting an error body from a response.
     * 
     * @param response the response to read the error body from
     * @return non-null error body description
     */
    @NonNull
    public static String getErrorBody(@NonNull Response response) {
        // Never returns null. A missing error body and a read failure both give fixed placeholder
        // text.
        String errorBodyDescription;

        try {
            errorBodyDescription = response.errorBody() != null
                    ? response.errorBody().string()
                    : "No response body";
        } catch (IOException e) {
            errorBodyDescription = "Unable to parse response body";
        }

        return errorBodyDescription;
    }
}
