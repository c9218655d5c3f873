package com.telravik.mobile.auth.internal.error;

/**
 * This exception is thrown when the shared pref schema migration fails.
 */
public class SharedPrefSchemaMigrationFailedException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; it carries a message but no cause.
     */
    public SharedPrefSchemaMigrationFailedException(String message) {
        super(message);
    }
}
