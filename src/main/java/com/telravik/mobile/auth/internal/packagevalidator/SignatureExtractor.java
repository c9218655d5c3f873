package com.telravik.mobile.auth.internal.packagevalidator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Encapsulates reading the application's signatures through {@link PackageManager}.
 */
public interface SignatureExtractor {

    /**
     * Get Signatures belonging to current application.
     *
     * @param context Framework context.
     * @return All Signatures belonging to current application.
     */
    Signature[] extractApplicationSignatures(Context context) throws PackageManager.NameNotFoundException;
}
