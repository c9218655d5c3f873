/*
 * URL helpers: JSON round-trips of URL lists through one shared Gson, localhost checks, forcing
 * the https scheme, and inserting or replacing a query parameter on an OkHttp URL builder.
 */
package com.telravik.mobile.auth.internal.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Collection;
import java.util.Set;

import okhttp3.HttpUrl;

public class UrlUtils {
    public static final String TAG = UrlUtils.class.getSimpleName();
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private UrlUtils() {
    }

    public static String toJson(Collection<String> urls) {
        return gson.toJson(urls);
    }

    public static String[] fromJson(String urls) {
        try {
            return gson.fromJson(urls, String[].class);
        } catch (JsonSyntaxException e) {
            Logger.error(TAG, "Error parsing json urls: " + urls, e);
            return new String[0];
        }
    }

    public static boolean isLocalHostUrl(String url) {
        return !TextUtils.isEmpty(url) && isLocalHostUri(Uri.parse(url));
    }

    public static boolean isLocalHostUri(Uri uri) {
        return uri != null && "localhost".equals(uri.getHost());
    }

    public static String toHttpsUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);

            if (uri != null) {
                return uri.buildUpon().scheme("https").build().toString();
            }
        }

        return null;
    }

    public static void upsertQueryParam(
            final String key,
            final String val,
            final Set<String> controlledKeys,
            final HttpUrl.Builder builder
    ) {
        // search controlled params for a potential existing matching key
        String existingParam = null;
        // The key is matched case-insensitively, and the controlled spelling is kept, so key
        // "State" with controlled "state" replaces every "state" value; an unmatched key is
        // appended next to any same-named parameters.
        for (final String qp : controlledKeys) {
            if (qp.equalsIgnoreCase(key)) {
                existingParam = qp;
                break;
            }
        }

        if (existingParam == null) {
            // if does not exist, add
            builder.addQueryParameter(key, val);
        } else {
            // if exists, update
            builder.setQueryParameter(existingParam, val);
        }
    }
}
