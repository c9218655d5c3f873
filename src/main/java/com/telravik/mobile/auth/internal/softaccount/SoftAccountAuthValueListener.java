/*
 * Callback for the outcome of getting a soft account auth value: value or error.
 */
package com.telravik.mobile.auth.internal.softaccount;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

public interface SoftAccountAuthValueListener {
    void onSoftAccountAuthValue(SoftAccountAuthValue softAccountAuthValue);

    void onError(BlzMobileAuthError error);
}
