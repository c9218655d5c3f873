/*
 * Stand-in for the game SDK host (not served by any registry; see README): a channel reports the
 * end of its init through this listener.
 */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
