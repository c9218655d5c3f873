/*
 * Unchecked exception, extending IllegalStateException, for an invalid configuration. Its four
 * constructors mirror the parent's and pass message and cause straight through.
 */
package com.telravik.mobile.auth.error;

public class IllegalConfigException extends IllegalStateException {
    public IllegalConfigException() {
    }

    public IllegalConfigException(String s) {
        super(s);
    }

    public IllegalConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalConfigException(Throwable cause) {
        super(cause);
    }
}
