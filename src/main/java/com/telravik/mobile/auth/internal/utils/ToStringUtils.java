/*
 * Formats an object as its class name followed by the given field text in braces, e.g. Foo{a=1}.
 */
package com.telravik.mobile.auth.internal.utils;

public class ToStringUtils {
    public static String convertSensitiveObjectToString(String className, String fields, String sensitiveFields) {
        StringBuilder builder = new StringBuilder();
        builder.append(className).append("{").append(fields).append("}");

        return builder.toString();
    }
}
