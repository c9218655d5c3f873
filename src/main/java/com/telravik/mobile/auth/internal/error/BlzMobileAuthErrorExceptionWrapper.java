package com.telravik.mobile.auth.internal.error;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

/**
 * Wraps a {@link BlzMobileAuthError} in a {@link RuntimeException} so it can be thrown and
 * unwrapped later.
 */
public class BlzMobileAuthErrorExceptionWrapper extends RuntimeException {

    /**
     * Kept so a catch site can recover the original error; the exception message is copied from it
     * at construction.
     */
    private BlzMobileAuthError blzMobileAuthError;

    public BlzMobileAuthErrorExceptionWrapper(BlzMobileAuthError error) {
        super(error.getMessage());
        this.blzMobileAuthError = error;
    }

    public BlzMobileAuthErrorExceptionWrapper(BlzMobileAuthError error, Throwable throwable) {
        super(error.getMessage(), throwable);
        this.blzMobileAuthError = error;
    }

    public BlzMobileAuthError getBlzMobileAuthError() {
        return blzMobileAuthError;
    }
}
