package com.telravik.mobile.auth.internal.error;

/**
 * The context of a {@link com.telravik.mobile.auth.error.BlzMobileAuthError}: a message or the
 * throwable that caused the error. It travels with the error, so it is Serializable.
 */
public class BlzMobileAuthException extends Exception {

    public BlzMobileAuthException(String message) {
        super(message);
    }

    public BlzMobileAuthException(Throwable cause) {
        super(cause);
    }
}
