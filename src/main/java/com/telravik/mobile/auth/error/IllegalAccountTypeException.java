/*
 * Unchecked exception, extending IllegalStateException, for an account of the wrong type. Its four
 * constructors mirror the parent's and pass message and cause straight through.
 */
package com.telravik.mobile.auth.error;

public class IllegalAccountTypeException extends IllegalStateException {
    public IllegalAccountTypeException() {
    }

    public IllegalAccountTypeException(String s) {
        super(s);
    }

    public IllegalAccountTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalAccountTypeException(Throwable cause) {
        super(cause);
    }
}
