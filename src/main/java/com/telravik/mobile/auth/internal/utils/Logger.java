/*
 * Wraps android.util.Log with a fixed prefix and an on/off switch read from the MobileAuth
 * configuration. Every method checks shouldLog first, so while the config is null or logging is
 * disabled nothing is logged and no format string is built. The varargs overloads run
 * String.format on the prefixed message.
 */
package com.telravik.mobile.auth.internal.utils;

import android.util.Log;

import com.telravik.mobile.auth.MobileAuth;

public class Logger {
    public static final String PREFIX_MASDK = "[MASDK] ";

    private Logger() {
        // Hide constructor
    }

    public static void verbose(String tag, String message) {
        if (shouldLog()) {
            Log.v(tag, PREFIX_MASDK + message);
        }
    }

    /**
     * The prefix is joined to the pattern before formatting, so message "%s done" with argument
     * "sync" logs "[MASDK] sync done".
     */
    public static void verbose(String tag, String message, Object... messageArgs) {
        if (shouldLog()) {
            Log.v(tag, String.format(PREFIX_MASDK + message, messageArgs));
        }
    }

    public static void debug(String tag, String message) {
        if (shouldLog()) {
            Log.d(tag, PREFIX_MASDK + message);
        }
    }

    public static void debug(String tag, String message, Object... messageArgs) {
        if (shouldLog()) {
            Log.d(tag, String.format(PREFIX_MASDK + message, messageArgs));
        }
    }

    public static void info(String tag, String message) {
        if (shouldLog()) {
            Log.i(tag, PREFIX_MASDK + message);
        }
    }

    public static void info(String tag, String message, Object... messageArgs) {
        if (shouldLog()) {
            Log.i(tag, String.format(PREFIX_MASDK + message, messageArgs));
        }
    }

    public static void warn(String tag, String message) {
        if (shouldLog()) {
            Log.w(tag, PREFIX_MASDK + message);
        }
    }

    public static void warn(String tag, String message, Object... messageArgs) {
        if (shouldLog()) {
            Log.w(tag, String.format(PREFIX_MASDK + message, messageArgs));
        }
    }

    public static void error(String tag, String message) {
        if (shouldLog()) {
            Log.e(tag, PREFIX_MASDK + message);
        }
    }

    /**
     * A call with a message and a single Throwable resolves to this overload rather than the
     * varargs one, since Java prefers a non-varargs match; to combine a throwable with format
     * arguments, use the throwable-first overload below.
     */
    public static void error(String tag, String message, Throwable throwable) {
        if (shouldLog()) {
            Log.e(tag, PREFIX_MASDK + message, throwable);
        }
    }

    public static void error(String tag, Throwable throwable, String message, Object... messageArgs) {
        if (shouldLog()) {
            Log.e(tag, String.format(PREFIX_MASDK + message, messageArgs), throwable);
        }
    }

    public static void error(String tag, String message, Object... messageArgs) {
        if (shouldLog()) {
            Log.e(tag, String.format(PREFIX_MASDK + message, messageArgs));
        }
    }

    /**
     * A null config turns logging off rather than throwing; the config is fetched from the
     * singleton on each check, so a change to it takes effect on the next log call.
     */
    private static boolean shouldLog() {
        return MobileAuth.getInstance().getConfig() != null
                && MobileAuth.getInstance().getConfig().isLoggingEnabled();
    }
}
