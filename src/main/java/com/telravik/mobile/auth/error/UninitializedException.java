/*
 * Unchecked exception, extending IllegalStateException, for use before initialization. Its four
 * constructors mirror the parent's and pass message and cause straight through.
 */
package com.telravik.mobile.auth.error;

public class UninitializedException extends IllegalStateException {
    public UninitializedException() {
    }

    public UninitializedException(String s) {
        super(s);
    }

    public UninitializedException(String message, Throwable cause) {
        super(message, cause);
    }

    public UninitializedException(Throwable cause) {
        super(cause);
    }
}
