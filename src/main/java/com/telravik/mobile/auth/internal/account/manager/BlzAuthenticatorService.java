/*
 * Hands out the authenticator's binder only for intents whose action is the account authenticator
 * action; any other or null intent gets null.
 */
package com.telravik.mobile.auth.internal.account.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BlzAuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (intent != null && "android.accounts.AccountAuthenticator".equals(intent.getAction()))
            ret = new BlzAuthenticator(this).getIBinder();
        return ret;
    }
}
