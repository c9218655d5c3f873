package com.telravik.mobile.auth.internal.packagevalidator;

import android.content.Context;

/**
 * Extracts the account type configured for the application.
 */
public interface AccountTypeExtractor {

    /**
     * Get account type configured for the application.
     *
     * @param context Framework context.
     * @return The configured account type.
     */
    String extractAccountType(Context context);
}
