/*
 * Result of a battleTag change, pairing the tag string with its name and code form from
 * BattleTagInfo.AccountInfo.BattleTag; it has no setters and can render itself as JSON.
 */
package com.telravik.mobile.auth.battletag;

import com.telravik.mobile.auth.MobileAuth;

/**
 * Result of making a request to change a users battleTag
 */
public class BattleTagChangeValue {
    private String battleTag;
    private BattleTagInfo.AccountInfo.BattleTag battleTagInformation;

    public BattleTagChangeValue(String battleTag, BattleTagInfo.AccountInfo.BattleTag battleTagInformation) {
        this.battleTag = battleTag;
        this.battleTagInformation = battleTagInformation;
    }

    public String getBattleTag() {
        return this.battleTag;
    }

    public BattleTagInfo.AccountInfo.BattleTag getBattleTagInformation() {
        return this.battleTagInformation;
    }

    /**
     * Serializes with the Gson instance held by the SDK component of the MobileAuth singleton;
     * Gson reads the private fields directly, so renaming a field changes the JSON keys.
     */
    public String toJson() {
        return MobileAuth.getInstance().getSdkComponent().getGson().toJson(this);
    }

    @Override
    public String toString() {
        return "BattleTagChangeValue{" +
                "battleTag='" + battleTag + '\'' +
                ", battleTagInformation=" + battleTagInformation +
                '}';
    }
}
