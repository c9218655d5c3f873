/*
 * Supplies the two lookups the base validator needs, both read from PackageManager for the app's
 * own package. The account type comes from the "masdk_account_type" application meta-data, and the
 * signatures come from signingInfo on API 28 and later, or from the older signatures field on
 * earlier versions.
 */
package com.telravik.mobile.auth.internal.packagevalidator;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;

import com.telravik.mobile.auth.internal.utils.Logger;

public class PackageValidator extends BasePackageValidator {

    public static final String TAG = PackageValidator.class.getSimpleName();

    @Override
    public String extractAccountType(Context c) {
        Bundle metaData = null;
        try {
            metaData = getApplicationMetadata(c);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Unable to init Mobile Auth SDK. Could not resolve package name: " + e.getMessage());
        }

        if (metaData == null) {
            throw new IllegalStateException("Unable to obtain application metadata");
        }

        return getAccountTypeFromMetadata(metaData);
    }

    private Bundle getApplicationMetadata(Context c) throws PackageManager.NameNotFoundException {
        return c.getPackageManager()
                .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA)
                .metaData;
    }

    private String getAccountTypeFromMetadata(Bundle metadata) {
        // Returns null if the key is missing; the base class treats null as empty and throws
        // IllegalAccountTypeException.
        return metadata.getString("masdk_account_type");
    }

    @Override
    public Signature[] extractApplicationSignatures(Context c) throws PackageManager.NameNotFoundException {
        Signature[] signatures;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo packageInfo = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);

            // With several signers, only the current APK signers are returned. Otherwise the full
            // certificate history is returned, so the base check also compares earlier
            // certificates in the rotation lineage.
            if (packageInfo.signingInfo.hasMultipleSigners()) {
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = packageInfo.signingInfo.getSigningCertificateHistory();
            }
        } else {
            signatures = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(),
                            PackageManager.GET_SIGNATURES)
                    .signatures; // deprecated in API 28
        }
        return signatures;
    }
}
