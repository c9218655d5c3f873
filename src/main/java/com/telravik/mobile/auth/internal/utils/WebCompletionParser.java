/*
 * Reads the results of a web sign-in from a redirect URI's query parameters. Every getter first
 * requires the host to be localhost. For any other host, or a null URI, each returns a fixed
 * fallback (null, "", false or an UNKNOWN constant) without reading parameters.
 */
package com.telravik.mobile.auth.internal.utils;

import android.net.Uri;

import com.telravik.mobile.auth.internal.authenticate.MergeStatus;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;

public class WebCompletionParser {

    private Uri uri;

    public WebCompletionParser(Uri uri) {
        this.uri = uri;
    }

    public String getToken() {
        if (UrlUtils.isLocalHostUri(uri)) {
            // Returns null both for a non-localhost URI and for a missing ST parameter.
            return uri.getQueryParameter("ST");
        }

        return null;
    }

    public String getAccountId() {
        if (UrlUtils.isLocalHostUri(uri)) {
            return uri.getQueryParameter("accountId");
        }
        return null;
    }

    public String getOldAccountId() {
        if (UrlUtils.isLocalHostUri(uri)) {
            return uri.getQueryParameter("oldAccountId");
        }
        return null;
    }

    public WebFlowType getWebFlowType() {
        if (UrlUtils.isLocalHostUri(uri)) {
            String flowType =  uri.getQueryParameter("flow_type");
            if (flowType != null) {
                // The value is upper-cased before matching, e.g. "login" becomes "LOGIN"; a
                // missing parameter gives UNKNOWN.
                return WebFlowType.fromValue(flowType.toUpperCase());
            }
        }

        return WebFlowType.UNKNOWN;
    }

    public MergeStatus getMergeStatus() {
        if (UrlUtils.isLocalHostUri(uri)) {
            // Unlike the flow type, the status is passed through unchanged, and it is null when
            // the parameter is absent.
            return MergeStatus.fromValue(uri.getQueryParameter("status"));
        }

        return MergeStatus.UNKNOWN;
    }

    public String getErrorCode() {
        if (UrlUtils.isLocalHostUri(uri)) {
            return uri.getQueryParameter("error");
        }

        return null;
    }

    public boolean isEncrypted() {
        if (UrlUtils.isLocalHostUri(uri)) {
            String tokenType = uri.getQueryParameter("STT");
            // Only the exact, case-sensitive value "enc" counts as encrypted.
            return tokenType != null && tokenType.equals("enc");
        }
        return false;
    }

    public boolean isCancelled() {
        if (UrlUtils.isLocalHostUri(uri)) {
            // parseBoolean is true only for "true" in any letter case; a missing or other value
            // gives false.
            return Boolean.parseBoolean(uri.getQueryParameter("cancel"));
        }
        return false;
    }

    public String getFlowTrackingId() {
        if (UrlUtils.isLocalHostUri(uri)) {
            String flowTrackingId = uri.getQueryParameter("flowTrackingId");
            if (flowTrackingId != null) {
                return flowTrackingId;
            }
        }

        // Returns "" rather than null, which matches the empty default restoreFlowComponent uses
        // for the stored tracking ID.
        return "";
    }
}
