package com.telravik.mobile.auth.internal.utils;

import java.util.Set;

import okhttp3.HttpUrl;

public class ChallengeUrlUtils {

    /**
     * Writes redirectUrl into "r" if the URL already has an "r" parameter, otherwise into "ref". The
     * builder is returned so callers can make more edits; parsedUrl itself is unchanged.
     */
    public static HttpUrl.Builder updateROrUpsertRefQueryParams(HttpUrl parsedUrl, String redirectUrl) {
        Set<String> queryNames = parsedUrl.queryParameterNames();
        HttpUrl.Builder respHttpBuilder = parsedUrl.newBuilder();

        if ( queryNames.contains("r") ) {
            UrlUtils.upsertQueryParam("r", redirectUrl, queryNames, respHttpBuilder);
        }
        else {
            UrlUtils.upsertQueryParam("ref", redirectUrl, queryNames, respHttpBuilder);
        }

        return respHttpBuilder;
    }
}
