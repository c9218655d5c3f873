/*
 * Opens URIs in a Custom Tab styled with the library's own colour resources. The overloads without
 * useNewTask delegate with false; showChromeTab builds the intent through createCustomTabsIntent
 * and launches it at once, while createCustomTabsIntent can be used alone when the caller launches
 * the intent itself.
 */
package com.telravik.mobile.auth.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.res.ResourcesCompat;

import com.telravik.mobile.auth.R;

public final class ChromeTabUtil {

    private ChromeTabUtil() {
        // Hide constructor
    }

    public static void showChromeTab(@NonNull Context context, @NonNull Uri uri) {
        showChromeTab(context, uri, false);
    }

    public static void showChromeTab(@NonNull Context context, @NonNull Uri uri, boolean useNewTask) {
        createCustomTabsIntent(context, uri, useNewTask)
                .launchUrl(context, uri);
    }

    public static CustomTabsIntent createCustomTabsIntent(
            @NonNull Context context, @NonNull Uri uri) {
        return createCustomTabsIntent(context, uri, false);
    }

    public static CustomTabsIntent createCustomTabsIntent(
            @NonNull Context context, @NonNull Uri uri, boolean useNewTask) {
        Resources res = context.getResources();
        // Shows the page title, turns the share action off, and takes the navigation bar, divider
        // and both toolbar colours from resources; the null theme means the colours are read
        // without a theme.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                        .setNavigationBarColor(ResourcesCompat.getColor(res, R.color.chrome_tab_nav_bar, null))
                        .setNavigationBarDividerColor(ResourcesCompat.getColor(res, R.color.chrome_tab_nav_bar_divider, null))
                        .setToolbarColor(ResourcesCompat.getColor(res, R.color.chrome_tab_toolbar, null))
                        .setSecondaryToolbarColor(ResourcesCompat.getColor(res, R.color.chrome_tab_toolbar_secondary, null))
                        .build()
                )
                .build();

        // FLAG_ACTIVITY_NEW_TASK lets the tab start from a context that is not an Activity, such
        // as an application context; setFlags replaces any flags already on the intent.
        if (useNewTask) {
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Setting the data lets a caller that starts the returned intent directly open uri;
        // launchUrl sets it again when showChromeTab is used.
        customTabsIntent.intent.setData(uri);

        return customTabsIntent;
    }
}
