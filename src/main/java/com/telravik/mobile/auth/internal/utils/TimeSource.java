package com.telravik.mobile.auth.internal.utils;

/**
 * Lets the clock source be substituted for this one interface.
 */
public interface TimeSource {

    /**
     * gets the current time in millisecond
     *
     * @return the current time in millisecond
     */
    long currentTimeMillis();

}
