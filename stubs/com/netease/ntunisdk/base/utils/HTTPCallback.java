/*
 * Stand-in for the game SDK host (not served by any registry; see README): receives the body of a
 * queued request's reply and the item's transParam.
 */
package com.netease.ntunisdk.base.utils;

public interface HTTPCallback {
    boolean processResult(String result, String transParam);
}
