/*
 * Checks that the app's configured account type matches its signing certificates.
 * validateAccountType first gets the type from the subclass and rejects an empty value or the
 * placeholder, then passes it on to the signature check. That check gets the signatures from the
 * subclass, hashes each one with SHA-256, formats the hash as uppercase colon-separated hex and
 * compares it with one fixed fingerprint. The type and the key must either both be the reserved
 * pair or both be something else.
 */
package com.telravik.mobile.auth.internal.packagevalidator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.telravik.mobile.auth.error.IllegalAccountTypeException;
import com.telravik.mobile.auth.internal.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class BasePackageValidator implements AccountTypeExtractor, SignatureExtractor {

    public static final String TAG = BasePackageValidator.class.getSimpleName();

    /**
     * Returns the account type only if both checks pass; otherwise it throws.
     */
    public String validateAccountType(Context c) {

        String accountType = this.extractAccountType(c);

        // A null or empty type and the placeholder value are both rejected before any signature
        // work.
        if (TextUtils.isEmpty(accountType) || "DEFAULT_VALUE".equals(accountType)) {
            throw new IllegalAccountTypeException("Illegal MASDK_ACCOUNT_TYPE value defined in your build.gradle file. Be sure to change your MASDK_ACCOUNT_TYPE from the " +
                    "default before initializing the SDK." +
                    "For more info on how to define an account type, see 'Signing Key Requirements' under the 'Mobile Authentication SDK: Android Integration Guide'");
        }

        validateSigningKeyForAccountType(c, accountType);

        return accountType;
    }

    void validateSigningKeyForAccountType(Context c, String accountType) {
        Signature[] sigs = null;
        try {
            sigs = this.extractApplicationSignatures(c);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Unable to init Mobile Auth SDK. "
                    + "Could not resolve package name: " + e.getMessage());
        }

        if (sigs == null) {
            throw new IllegalStateException("Unable to obtain application signatures");
        }

        boolean blizzReleaseSigningKeyPresent = false;
        // The loop stops at the first signature whose fingerprint matches, so one matching
        // certificate among many is enough.
        for (Signature sig : sigs) {
            String hashedSig = hashToHexStringWithColons(getSignatureSha256Bytes(sig.toByteArray()));

            if ("F7:83:85:9E:ED:6E:4A:40:A4:EB:D0:20:57:8D:36:E0:0A:62:CF:9C:F2:7D:A3:95:F7:7D:1D:73:A6:A9:A4:1F".equals(hashedSig)) {
                blizzReleaseSigningKeyPresent = true;
                break;
            }
        }

        // The rule works both ways: that key requires account type "com.telravik.mobile.auth", and
        // that account type requires that key. Any other type with any other key passes.
        if (blizzReleaseSigningKeyPresent && !"com.telravik.mobile.auth".equals(accountType)) {
            throw new IllegalAccountTypeException("Illegal MASDK_ACCOUNT_TYPE. "
                    + "The application was signed with the Blizzard Release signing key but the account type was not set to "
                    + "com.telravik.mobile.auth");
        } else if (!blizzReleaseSigningKeyPresent && "com.telravik.mobile.auth".equals(accountType)) {
            throw new IllegalAccountTypeException("Illegal application signing key. "
                    + "The application was not signed with the Blizzard Release signing key but the account type was set to "
                    + "com.telravik.mobile.auth");
        }
    }

    /**
     * Each byte becomes two hex digits with colons between them, so the bytes 0x0A and 0xFF give
     * "0a:ff", which is uppercased to "0A:FF". An empty array gives "", which never matches the
     * fingerprint.
     */
    String hashToHexStringWithColons(byte[] in) {
        if (in.length <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < in.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as "ff"
            // and not as a sign-extended int.
            String s = Integer.toHexString(0xFF & in[i]);
            if (s.length() == 1) {
                sb.append("0");
                sb.append(s);
            } else {
                sb.append(s);
            }
            // add the colon between each byte
            if (i != in.length - 1) {
                sb.append(":");
            }
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * If SHA-256 is unavailable, this returns an empty array, so that signature counts as not
     * matching.
     */
    byte[] getSignatureSha256Bytes(byte[] sig) {
        byte[] bytes = new byte[0];
        try {
            MessageDigest sha256;
            sha256 = MessageDigest.getInstance("SHA-256");
            bytes = sha256.digest(sig);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "Error reading SHA-256 of signature: \n" + e.getMessage());
        }
        return bytes;
    }
}
