/*
 * Starts the account info update for one account by checking its auth token and passing it, with
 * the login URL as base, to queryAccountInfoService. A null or empty token makes no request: the
 * listener, if present, gets ACCOUNT_INFO_SERVICE_ERROR and the token is logged as an error.
 */
package com.telravik.mobile.auth.internal.account.infoservice;

import android.text.TextUtils;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountManagerCompleteListener;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.utils.Logger;

import okhttp3.HttpUrl;

public class AccountInfoUpdaterImpl extends AccountInfoUpdater {
    public static final String TAG = AccountInfoUpdaterImpl.class.getSimpleName();

    public AccountInfoUpdaterImpl(HttpUrl loginUrl) {
        super(loginUrl);
    }

    AccountInfoUpdaterImpl(HttpUrl loginUrl, BlzAccountInfoService service) {
        super(loginUrl, service);
    }

    @Override
    public void updateAccountInfo(BlzAccount account, OnAccountManagerCompleteListener listener) {
        Logger.verbose(TAG,"[updateAccountInfo] Updating account info for %s", account);

        String authToken = account.getAuthToken();
        // TextUtils.isEmpty treats both null and "" as missing.
        if (!hasValidArgs(authToken)) {
            if (listener != null)
                listener.onError(BlzMobileAuthErrorFactory.create(ErrorCode.ACCOUNT_INFO_SERVICE_ERROR));
            Logger.error(TAG, "[updateAccountInfo] Required arg(s) missing: authToken=%s", authToken);
            return;
        }

        // The login URL only matters when no service has been built or injected yet.
        queryAccountInfoService(loginUrl.toString(), authToken, listener);
    }

    private boolean hasValidArgs(String authToken) {
        return !TextUtils.isEmpty(authToken);
    }
}
