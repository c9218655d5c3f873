package examples;

import android.content.Context;
import android.util.Base64;

import com.netease.ntunisdk.SdkZhanwang;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.telravik.mobile.auth.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import standin.AccountServer;

/**
 * Plays the game SDK host that loads the zhanwang channel, against the stand-in servers, and
 * prints what the channel hands back. Run it with {@code mvn -q test -Dtest=PluginExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    private SdkZhanwang zhanwang;
    private int printed;

    /** Waits for the channel's next reply, then prints what it handed back. */
    private void printReply() {
        Device.await(() -> zhanwang.extendFuncCalls.size() > printed);
        System.out.println("extendFuncCall: " + zhanwang.extendFuncCalls.get(printed++));
    }

    @Test
    public void run() throws Exception {
        AccountServer server = new AccountServer("game-key");
        Context context = Device.signedApp();
        SdkBase host = new SdkBase(context, "netease", "account");
        SdkMgr.setInst(host);

        zhanwang = new SdkZhanwang(context);
        zhanwang.init(code -> System.out.println("finishInit: " + code));
        zhanwang.login();
        System.out.println("loginDone: " + zhanwang.loginDoneCodes + ", uid " + zhanwang.getLoginUid());

        zhanwang.extendFunc(new JSONObject().put("methodId", "blizzardInit").put("appID", "game")
                .put("urlScheme", Device.SCHEME).put("regions", new JSONArray().put(new JSONObject()
                        .put("regionId", "CN").put("tassadarURL", server.url())
                        .put("accountCreationURL", server.url()).put("buildID", "1"))).toString());
        zhanwang.extendFunc("{\"methodId\":\"setBlizzardRegionId\",\"regionId\":\"CN\"}");

        // After the game's own login the host sets these, then tells the channel.
        host.setPropStr("UNISDK_LOGIN_JSON", Base64.encodeToString(
                "{\"aid\":\"42\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        host.setPropStr("USERINFO_AID", "42");
        host.setPropStr("UNISDK_JF_GAS3_URL", server.url().substring(0, server.url().length() - 1));
        host.setPropStr("JF_LOG_KEY", "game-key");
        zhanwang.ntGameLoginSuccess();
        printReply();

        zhanwang.extendFunc("{\"methodId\":\"getBattleTag\"}");
        printReply();
        zhanwang.extendFunc("{\"methodId\":\"setBattleTag\",\"battleTag\":\"Explorer\"}");
        printReply();

        System.out.println("ntExtendFunc: " + host.ntExtendFuncs);
        System.out.println("saveClientLog: " + zhanwang.clientLogs);
        server.stop();
    }
}
