/*
 * Puts an account or an SDK error into an Intent as extras, under the keys IntentReader reads.
 */
package com.telravik.mobile.auth.internal.intent;

import android.content.Intent;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

public class IntentWriter {

    protected final Intent intent;

    public IntentWriter(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return this.intent;
    }

    public void setBlzAccount(BlzAccount blzAccount) {
        intent.putExtra("com.telravik.mobile.auth.EXTRA_BLZ_ACCOUNT", blzAccount);
    }

    /**
     * The error is stored as a Serializable extra.
     */
    public void setMobileAuthError(BlzMobileAuthError error) {
        intent.putExtra("com.telravik.mobile.auth.EXTRA_BLZ_MOBILE_AUTH_ERROR", error);
    }
}
