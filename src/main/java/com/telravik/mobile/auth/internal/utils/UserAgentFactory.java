/*
 * Builds a User-Agent by adding five segments to a base agent: SDK name and version, host app ID
 * and version, Android release, and device maker/model. Each segment ends with "; ", so the result
 * always ends with that delimiter. The host version comes from the package manager, and the app ID
 * comes from the global MobileAuth config.
 */
package com.telravik.mobile.auth.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telravik.mobile.auth.BuildConfig;
import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.MobileAuthConfig;

public final class UserAgentFactory {
    public static final String TAG = UserAgentFactory.class.getSimpleName();

    private static final String MOBILE_AUTH_SDK = "MobileAuthSDK";
    private static final String ANDROID = "Android";
    private static final String DELIM = "; ";

    private UserAgentFactory() {
    }

    /**
     * User-Agent format:
     * "<base>; MobileAuthSDK/<version>; <app_id>/<version>; Android <version>; <manufacturer>/<model>; "
     * @param context  the context associated with this request
     * @param baseUserAgent  the user agent to extend
     * @return User agent
     */
    public static String create(Context context, String baseUserAgent) {
        MobileAuthConfig mobileAuthConfig = MobileAuth.getInstance().getConfig();
        // A null config leaves the app ID empty, so that segment starts with "/", and a null base
        // is printed as "null" by string concatenation.
        return   baseUserAgent
                + DELIM                             // add delimiter
                + MOBILE_AUTH_SDK + "/" + BuildConfig.VERSION_NAME + DELIM
                + (mobileAuthConfig !=  null ? mobileAuthConfig.getAppId() : "") + "/" + getClientVersionName(context) + DELIM
                + ANDROID + " " + Build.VERSION.RELEASE + DELIM
                + Build.MANUFACTURER + "/" + Build.MODEL + DELIM;
    }

    public static String getClientVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            // Looks up the application's own package, so any Context from the same app gives the
            // same version.
            String packageName = context.getApplicationContext().getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // On lookup failure the error is logged and the empty string is returned, so the
            // User-Agent segment is just "<app_id>/".
            Logger.error(TAG, "Unable to find package info for UserAgent: " + ex.getMessage());
        }
        return versionName;
    }
}
