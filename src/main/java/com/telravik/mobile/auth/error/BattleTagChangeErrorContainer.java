/*
 * Wraps a list of BattleTag change errors so the whole list can be serialized to JSON with the
 * SDK's shared Gson instance or printed for logging.
 */
package com.telravik.mobile.auth.error;

import com.telravik.mobile.auth.MobileAuth;

import java.util.List;

public class BattleTagChangeErrorContainer {
private List<BattleTagChangeError> battleTagChangeErrors;

public BattleTagChangeErrorContainer(List<BattleTagChangeError> battleTagChangeErrors) { this.battleTagChangeErrors = battleTagChangeErrors; }

public List<BattleTagChangeError> getBattleTagChangeErrors() {
        return battleTagChangeErrors;
        }

/**
 * Needs the MobileAuth singleton to be set up, because the Gson instance comes from its SDK
 * component.
 */
public String toJson() {
        return MobileAuth.getInstance().getSdkComponent().getGson().toJson(this);
        }

@Override
public String toString() {
        return "BattleTagChangeErrorContainer{" +
        "battleTagChangeErrors=" + battleTagChangeErrors +
        '}';
        }

}
