/*
 * Lists the merge outcomes and parses text into them.
 */
package com.telravik.mobile.auth.internal.authenticate;

public enum MergeStatus {

    ERROR("error"),
    CANCEL("cancel"),
    SUCCESS("success"),
    UNKNOWN("unknown");

    public final String value;

    MergeStatus(String value) {
        this.value = value;
    }

    /**
     * Upper-cases the text first, so "success" gives SUCCESS. Null or unmatched text throws inside
     * the try and yields UNKNOWN.
     */
    public static MergeStatus fromValue(String value) {
        try {
            return MergeStatus.valueOf(value.toUpperCase());
        } catch (Exception e) {
            return UNKNOWN;
        }
    }
}
