/*
 * Callback for a battleTag change request: success delivers a BattleTagChangeValue, and failure
 * delivers the error alongside a BattleTagChangeErrorContainer.
 */
package com.telravik.mobile.auth.battletag;

import com.telravik.mobile.auth.error.BattleTagChangeErrorContainer;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

public interface BattleTagChangeListener {
    void onBattleTagChange(BattleTagChangeValue battleTagChangeValue);

    void onError(BlzMobileAuthError error, BattleTagChangeErrorContainer errorContainer);
}
