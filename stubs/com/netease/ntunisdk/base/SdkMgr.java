/*
 * Stand-in for the game SDK host (not served by any registry; see README): holds the game's main
 * channel, which whoever plays the host creates and sets.
 */
package com.netease.ntunisdk.base;

public final class SdkMgr {

    private static SdkBase inst;

    private SdkMgr() {
    }

    public static SdkBase getInst() {
        return inst;
    }

    public static void setInst(SdkBase mainChannel) {
        inst = mainChannel;
    }
}
