/*
 * Precondition checks that throw IllegalStateException, naming the given label, when a value is
 * null or empty.
 */
package com.telravik.mobile.auth.internal.utils;

import android.text.TextUtils;

import java.util.Collection;

public final class Validate {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalStateException("Object '" + message + "' must not be null");
        }
    }

    public static <T> void notEmpty(Collection<T> object, String message) {
        // No null check here, so a null collection throws NullPointerException instead of
        // IllegalStateException.
        if (object.isEmpty()) {
            throw new IllegalStateException("Container '" + message + "' must not be empty");
        }
    }

    public static <T> void notNullOrEmpty(Collection<T> object, String message) {
        if (object == null || object.isEmpty()) {
            throw new IllegalStateException("Container '" + message + "' must not be empty");
        }
    }

    public static void notNullOrEmpty(String object, String message) {
        // Both null and "" fail the check, but a whitespace-only string such as " " passes.
        if (TextUtils.isEmpty(object)) {
            throw new IllegalStateException("String '" + message + "' must not be null or empty");
        }
    }
}
