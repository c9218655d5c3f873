package com.telravik.mobile.auth.internal.error;

import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.error.ErrorCode;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class BlzMobileAuthErrorFactory {

    private BlzMobileAuthErrorFactory() {
    }

    /**
     * Creates a new instance of {@link BlzMobileAuthError} with the specified error code and
     * exception.
     *
     * @param code      The error code.
     * @param exception The exception that was thrown.
     * @param <T>       The type of exception that was thrown.
     * @return An instance of {@link BlzMobileAuthError}.
     */
    public static <T extends BlzMobileAuthException> BlzMobileAuthError create(ErrorCode code, T exception) {
        // Both overloads build a new error on every call; nothing is cached or shared between
        // callers.
        return new BlzMobileAuthError<>(code, exception);
    }

    /**
     * Creates a new instance of {@link BlzMobileAuthError} with the specified error code.
     *
     * @param code The error code.
     * @return An instance of {@link BlzMobileAuthError}.
     */
    public static BlzMobileAuthError create(ErrorCode code) {
        return new BlzMobileAuthError<>(code);
    }
}
