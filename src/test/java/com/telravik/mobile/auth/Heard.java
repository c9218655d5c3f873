/*
 * Collects whatever one SDK callback delivers into shared fields, so a test can start a call, pass
 * this as its listener, then block in await until a value or an error has landed. Each callback
 * writes only to value, error or errorContainer, and nothing ever clears them, so a test uses a
 * new instance for each call; a reused one would return the previous answer at once.
 */
package com.telravik.mobile.auth;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.OnImportCompleteListener;
import com.telravik.mobile.auth.account.manager.OnAccountRemovedListener;
import com.telravik.mobile.auth.battletag.BattleTagChangeListener;
import com.telravik.mobile.auth.battletag.BattleTagChangeValue;
import com.telravik.mobile.auth.battletag.BattleTagInfo;
import com.telravik.mobile.auth.battletag.BattleTagInfoListener;
import com.telravik.mobile.auth.error.BattleTagChangeErrorContainer;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.geoip.GeoIpInfo;
import com.telravik.mobile.auth.geoip.GeoIpListener;

/** One listener for every SDK call: it keeps what it hears, for a test to read. */
final class Heard implements AuthenticationListener, OnImportCompleteListener, WebSsoTokenListener,
        WebSsoUrlListener, BattleTagInfoListener, BattleTagChangeListener, GeoIpListener,
        OnAuthenticatedAccountSetListener, OnAccountRemovedListener {

    /**
     * Holds whichever success payload arrived last, typed by the callback that wrote it; await
     * casts it back to the type the test names.
     */
    Object value;
    BlzMobileAuthError error;
    BattleTagChangeErrorContainer errorContainer;

    /** Waits for the answer, then returns it. */
    @SuppressWarnings("unchecked")
    <T> T await() {
        // Device.await idles the main looper between checks, which lets replies posted there reach
        // these callbacks; when only error is set, the returned value is null.
        Device.await(() -> value != null || error != null);
        // The cast is unchecked, so naming the wrong type fails with a ClassCastException where
        // the result is assigned, not here.
        return (T) value;
    }

    @Override
    public void onError(BlzMobileAuthError error) {
        this.error = error;
    }

    @Override
    public void onError(BlzMobileAuthError error, BattleTagChangeErrorContainer errorContainer) {
        // The container is written before error, so once the wait in await sees error,
        // errorContainer is already in place.
        this.errorContainer = errorContainer;
        this.error = error;
    }

    @Override
    public void onAuthenticated(BlzAccount blzAccount) {
        value = blzAccount;
    }

    @Override
    public void onImportComplete(BlzAccount account) {
        value = account;
    }

    @Override
    public void onWebSsoToken(String token) {
        value = token;
    }

    @Override
    public void onWebSsoUrlReady(String url) {
        value = url;
    }

    @Override
    public void onBattleTagInfoRetrieved(BattleTagInfo battleTagInfo) {
        value = battleTagInfo;
    }

    @Override
    public void onBattleTagChange(BattleTagChangeValue battleTagChangeValue) {
        value = battleTagChangeValue;
    }

    @Override
    public void onSuccess(GeoIpInfo geoIpInfo) {
        value = geoIpInfo;
    }

    @Override
    public void onAuthenticatedAccountSet(BlzAccount account) {
        value = account;
    }

    @Override
    public void onAuthenticatedAccountRemoved() {
        // This callback carries no payload, so a fixed non-null marker is stored to end the wait
        // in await.
        value = "removed";
    }

    @Override
    public void onAccountRemovedResult(boolean wasAccountDeleted) {
        // Boxed into a Boolean, so even false is non-null and ends the wait.
        value = wasAccountDeleted;
    }
}
