/*
 * Holds either a data value or a BlzMobileAuthError, and is built through the two static
 * factories.
 */
package com.telravik.mobile.auth.internal;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

public class Result<T> {

    private T data;
    private BlzMobileAuthError error;

    public Result(T data) {
        this.data = data;
    }

    public Result(BlzMobileAuthError error) {
        this.error = error;
    }

    public static <D> Result<D> data(D data) {
        return new Result<>(data);
    }

    public static <D> Result<D> error(BlzMobileAuthError error) {
        return new Result<>(error);
    }

    public T getData() {
        return data;
    }

    public BlzMobileAuthError getError() {
        return error;
    }

    /**
     * Requires non-null data and no error, so Result.data(null) reports failure even though
     * getError returns null.
     */
    public boolean isSuccessful() {
        return data != null && error == null;
    }
}
