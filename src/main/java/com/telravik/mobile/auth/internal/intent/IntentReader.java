/*
 * Reads the signed-in account and an SDK error back out of an Intent, using the same extra keys
 * that IntentWriter writes.
 */
package com.telravik.mobile.auth.internal.intent;

import android.content.Intent;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

public class IntentReader {

    protected final Intent intent;

    public IntentReader(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return this.intent;
    }

    public BlzAccount getBlzAccount() {
        // Returns null when the extra is absent.
        return intent.getParcelableExtra("com.telravik.mobile.auth.EXTRA_BLZ_ACCOUNT");
    }

    public boolean hasMobileAuthError() {
        return intent.hasExtra("com.telravik.mobile.auth.EXTRA_BLZ_MOBILE_AUTH_ERROR");
    }

    public BlzMobileAuthError getMobileAuthError() {
        // Check hasMobileAuthError first, because this reads the extras Bundle directly and casts
        // the Serializable.
        return (BlzMobileAuthError) intent.getExtras().getSerializable("com.telravik.mobile.auth.EXTRA_BLZ_MOBILE_AUTH_ERROR");
    }
}
