/*
 * Forwards Android activity results to a single registered callback and reports false when none is
 * set, so the caller knows the result went unhandled.
 */
package com.telravik.mobile.auth.internal;

import android.content.Intent;

import com.telravik.mobile.auth.CallbackManager;

public class CallbackManagerImpl implements CallbackManager {

    private Callback callback;

    /**
     * Holds only one listener: a later call replaces the earlier one, and passing null unregisters
     * it.
     */
    public void registerAuthListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback != null) {
            return callback.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    public interface Callback {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
