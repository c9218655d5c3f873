/*
 * Supplies the device's wall-clock time in milliseconds through TimeSource.
 */
package com.telravik.mobile.auth.internal.utils;

public class SystemTimeSource implements TimeSource {

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

}
