/*
 * Stand-in for the game SDK host (not served by any registry; see README): the base of a channel.
 * Properties and features are stored for real; what a channel hands to the host (loginDone,
 * extendFuncCall, saveClientLog, ntExtendFunc) is kept in order, where the host can read it.
 * A plain instance, with the channel and auth type names the host gives, serves as the game's
 * main channel.
 */
package com.netease.ntunisdk.base;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkBase {

    protected Context myCtx;

    private final String channel;
    private final String authTypeName;
    private final Map<String, String> props = new HashMap<>();
    private final Map<String, Boolean> features = new HashMap<>();
    private final Map<String, String> jfSauthChannelMap = new HashMap<>();

    public final List<Integer> loginDoneCodes = new CopyOnWriteArrayList<>();
    public final List<String> extendFuncCalls = new CopyOnWriteArrayList<>();
    public final List<String> clientLogs = new CopyOnWriteArrayList<>();
    public final List<String> ntExtendFuncs = new CopyOnWriteArrayList<>();

    public SdkBase(Context context) {
        this(context, null, null);
    }

    public SdkBase(Context context, String channel, String authTypeName) {
        myCtx = context;
        this.channel = channel;
        this.authTypeName = authTypeName;
    }

    public String getChannel() {
        return channel;
    }

    public String getAuthTypeName() {
        return authTypeName;
    }

    protected String getUniSDKVersion() {
        return "";
    }

    public String getSDKVersion() {
        return "";
    }

    public void init(OnFinishInitListener listener) {
        listener.finishInit(0);
    }

    public void login() {
    }

    public String getLoginSession() {
        return "";
    }

    public String getLoginUid() {
        return "";
    }

    public void logout() {
    }

    public void openManager() {
    }

    public void upLoadUserInfo() {
    }

    public void checkOrder(OrderInfo orderInfo) {
    }

    public void extendFunc(String json) {
    }

    /**
     * Called by the channel after a game login; the host calls it through ntGameLoginSuccess.
     */
    protected void gameLoginSuccess() {
    }

    public void ntGameLoginSuccess() {
        gameLoginSuccess();
    }

    public void ntExtendFunc(String json) {
        ntExtendFuncs.add(json);
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public String getPropStr(String key, String defaultValue) {
        String value = props.get(key);
        return value == null ? defaultValue : value;
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public void setFeature(String name, boolean on) {
        features.put(name, on);
    }

    public boolean hasFeature(String name) {
        return Boolean.TRUE.equals(features.get(name));
    }

    public boolean hasLogin() {
        return "1".equals(getPropStr("LOGIN_STAT"));
    }

    public Map<String, String> getJfSauthChannelMap() {
        return jfSauthChannelMap;
    }

    public void loginDone(int code) {
        loginDoneCodes.add(code);
    }

    public void extendFuncCall(String json) {
        extendFuncCalls.add(json);
    }

    public void saveClientLog(String type, String json) {
        clientLogs.add(json);
    }
}
