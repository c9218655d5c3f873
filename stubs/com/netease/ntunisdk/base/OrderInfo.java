/*
 * Stand-in for the game SDK host (not served by any registry; see README): the order a game hands
 * to checkOrder. The channel here takes no payments, so it carries nothing.
 */
package com.netease.ntunisdk.base;

public class OrderInfo {
}
