/*
 * Fetches account details for an auth token from the account info service, turns the reply into a
 * BlzAccount and saves it. Subclasses implement updateAccountInfo and end by calling
 * queryAccountInfoService, which creates the service on first use unless one was injected. On a
 * successful reply the account is upserted into the shared store, and also into the local store
 * when its id matches the currently authenticated account. The listener gets the shared store's
 * result, or the built account when that result is null. A failed or empty reply reports
 * IMPORT_ACCOUNT_INVALID_AUTH_TOKEN, and a transport error reports ACCOUNT_INFO_SERVICE_ERROR; a
 * null listener is allowed throughout.
 */
package com.telravik.mobile.auth.internal.account.infoservice;

import com.telravik.mobile.auth.BuildConfig;
import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountManagerCompleteListener;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.utils.Logger;

import okhttp3.HttpUrl;

import retrofit2.Response;

public abstract class AccountInfoUpdater {
    public static final String TAG = AccountInfoUpdater.class.getSimpleName();

    /**
     * Built lazily on first query; once it exists, later base URLs passed to
     * queryAccountInfoService are ignored.
     */
    private BlzAccountInfoService service;

    protected HttpUrl loginUrl;

    public AccountInfoUpdater(HttpUrl loginUrl) {
        this.loginUrl = loginUrl;
    }

    /**
     * Package-private so a prepared service can be supplied; with it set, queryAccountInfoService
     * never builds one and never reads its baseUrl argument.
     */
    AccountInfoUpdater(HttpUrl loginUrl, BlzAccountInfoService service) {
        this.loginUrl = loginUrl;
        this.service = service;
    }

    public abstract void updateAccountInfo(BlzAccount account, OnAccountManagerCompleteListener listener);

    void queryAccountInfoService(String baseUrl, final String authToken, final OnAccountManagerCompleteListener listener) {
        if (service == null) {
            service = new BlzAccountInfoService.Builder(baseUrl).build();
        }

        // Both callbacks arrive on the Android main thread, because getAccountInfo observes there.
        service.getAccountInfo(authToken).subscribe(
                response -> processAccountInfoResponse(authToken, response, listener),
                error -> {
                    // Only network or conversion failures land here; HTTP error statuses come
                    // through as a Response and are handled in processAccountInfoResponse.
                    Logger.verbose(TAG, "Error retrieving account info: " + error.getMessage());
                    if (listener != null)
                        listener.onError(BlzMobileAuthErrorFactory.create(ErrorCode.ACCOUNT_INFO_SERVICE_ERROR));
                });
    }

    private void processAccountInfoResponse(String authToken, Response<BlzAccountInfoService.BlzAccountInfoValue> response, OnAccountManagerCompleteListener listener) {
        // A non-2xx status or a null body falls through to the invalid-token error.
        if (response.isSuccessful() && response.body() != null) {
            BlzAccountInfoService.BlzAccountInfoValue accountInfo = response.body();

            Logger.verbose(TAG, "BlzAccountInfoService response: " + response.body());

            // A name of Foo and a code of 1234 give "Foo#1234"; a missing part is concatenated as
            // the text "null".
            String battletag = accountInfo.getBattleTagName() + "#" + accountInfo.getBattleTagCode();
            BlzAccount blzAccount = new BlzAccount.Builder()
                    .setDisplayName(accountInfo.getDisplayName())
                    .setAccountName(accountInfo.getAccountName())
                    .setAccountId(accountInfo.getAccountId())
                    .setAuthToken(authToken)
                    .setEnvironmentType(MobileAuth.getInstance().getConfigComponent().getConfig().getEnvironment().getEnvironmentType())
                    .setVersion(BuildConfig.VERSION_NAME)
                    .setBattleTag(battletag)
                    .build();

            // May return null, in which case the listener falls back to the locally built account
            // below.
            BlzAccount syncedAccount = MobileAuth.getInstance().getConfigComponent().getMasdkAccountManager().upsertSharedAccount(blzAccount);
            // Update the local account if it matches the active local authenticated account
            if (isActiveAuthenticatedAccount(blzAccount)) {
                MobileAuth.getInstance().getConfigComponent().getMasdkAccountManager().upsertLocalAccount(blzAccount);
            }

            if (listener != null) {
                if (syncedAccount != null)
                    listener.onAccountManagerComplete(syncedAccount);
                else
                    listener.onAccountManagerComplete(blzAccount);
            }
        } else if (listener != null) {
            listener.onError(BlzMobileAuthErrorFactory.create(ErrorCode.IMPORT_ACCOUNT_INVALID_AUTH_TOKEN));
        }
    }

    /**
     * Compares by account id only; it is false when there is no authenticated account.
     */
    private boolean isActiveAuthenticatedAccount(BlzAccount blzAccount) {
        BlzAccount authenticatedAccount = MobileAuth.getInstance().getConfigComponent().getMasdkAccountManager().getAuthenticatedAccount();
        return authenticatedAccount != null && authenticatedAccount.getAccountId().equals(blzAccount.getAccountId());
    }
}
