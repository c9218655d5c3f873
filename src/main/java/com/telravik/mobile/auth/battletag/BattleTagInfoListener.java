/*
 * Callback for a battleTag info lookup, receiving either a BattleTagInfo or a BlzMobileAuthError.
 */
package com.telravik.mobile.auth.battletag;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

public interface BattleTagInfoListener {
    void onBattleTagInfoRetrieved(BattleTagInfo battleTagInfo);

    void onError(BlzMobileAuthError error);
}
