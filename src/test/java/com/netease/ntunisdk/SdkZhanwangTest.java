/*
 * Tests SdkZhanwang as an SdkBase host drives it under Robolectric, with MobileAuth and an
 * AccountServer behind it. Each test builds a fresh host and channel through load, which sends
 * blizzardInit; most tests then call setRegion. gameLogin simulates the game's own login by
 * filling the host properties the channel reads and calling ntGameLoginSuccess. Answers are read
 * from extendFuncCalls, the JSON strings the channel hands the game, filtered by methodId. Result
 * codes seen here: 1 success, 2 an SDK error, 3 a server refusal, 999 an account mismatch.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.util.Base64;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.telravik.mobile.auth.Device;
import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.ErrorCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SdkZhanwang as the game SDK host drives it, and what it hands back. */
@RunWith(RobolectricTestRunner.class)
public class SdkZhanwangTest {

    /**
     * Game account id put in USERINFO_AID. The server files binds under it, so the tests look
     * binds up by it.
     */
    private static final String AID = "aid-1";

    private AccountServer server;
    private Context app;
    private SdkBase host;
    private SdkZhanwang zhanwang;

    @Before
    public void setUp() throws Exception {
        // gameLogin passes this key as JF_LOG_KEY. A login signed with any other key is refused
        // with 401, as refusedBindAnswersWithTheServersCode shows.
        server = new AccountServer("jf-key");
        app = Device.signedApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The host's main channel and the zhanwang channel, with MobileAuth set up through it. */
    private void load(String channel, String authType) throws Exception {
        // The main channel and the auth type pick the login path. With the pair the battle tests
        // use, blizzardInit also asks the host for initBattleNet, and game logins check the
        // account the host itself logged in.
        host = new SdkBase(app, channel, authType);
        SdkMgr.setInst(host);
        zhanwang = new SdkZhanwang(app);
        // Defines one CN region with both URLs on the local server and build id b1. setRegion
        // later selects this region by its id.
        zhanwang.extendFunc(new JSONObject().put("methodId", "blizzardInit").put("appID", "game")
                .put("urlScheme", Device.SCHEME)
                .put("regions", new org.json.JSONArray().put(new JSONObject().put("regionId", "CN")
                        .put("tassadarURL", server.url()).put("accountCreationURL", server.url())
                        .put("buildID", "b1"))).toString());
    }

    private void setRegion() throws Exception {
        // Selecting the region switches the channel on: it stores the region in BLIZZARD_REGION_ID
        // and marks channel_common. Game logins made before this get no reply.
        zhanwang.extendFunc(new JSONObject().put("methodId", "setBlizzardRegionId").put("regionId", "CN").toString());
    }

    /** What the host sets after the game's own login, then the game login callback. */
    private void gameLogin(JSONObject softAccount, String signKey) throws Exception {
        // Without softAccount the login JSON is empty, the case of a game account with nothing
        // bound yet.
        JSONObject login = new JSONObject();
        if (softAccount != null) {
            login.put("soft_account", softAccount);
        }
        // The host keeps the login JSON Base64 encoded without line breaks.
        host.setPropStr("UNISDK_LOGIN_JSON", Base64.encodeToString(
                login.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        host.setPropStr("USERINFO_AID", AID);
        // The channel gets the server URL without its last character, the trailing slash it
        // carries as a base URL.
        host.setPropStr("UNISDK_JF_GAS3_URL", server.url().substring(0, server.url().length() - 1));
        host.setPropStr("JF_LOG_KEY", signKey);
        // Only now does the channel read these properties and authenticate, answering through
        // extendFuncCalls.
        zhanwang.ntGameLoginSuccess();
    }

    /**
     * A soft_account as a bound game account carries it. A guestId of "0" is what the battle login
     * binds with.
     */
    private static JSONObject bound(String accountId, String guestId) throws Exception {
        return new JSONObject().put("account_id", accountId).put("region_id", "CN").put("bnet_guest_id", guestId);
    }

    /** The replies handed back for one methodId, waiting for the first. */
    private List<JSONObject> replies(String methodId) throws Exception {
        // Waits for a plain substring match, then keeps only the replies whose methodId equals it
        // exactly. Replies that arrive after the wait are not included.
        Device.await(() -> zhanwang.extendFuncCalls.stream().anyMatch(c -> c.contains(methodId)));
        List<JSONObject> replies = new ArrayList<>();
        for (String call : zhanwang.extendFuncCalls) {
            JSONObject reply = new JSONObject(call);
            if (methodId.equals(reply.getString("methodId"))) {
                replies.add(reply);
            }
        }
        return replies;
    }

    /** The one reply for this methodId, once it has come. */
    private JSONObject onlyReply(String methodId) throws Exception {
        List<JSONObject> replies = replies(methodId);
        // Exactly one reply so far; this is how the tests show that an earlier call produced none.
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    private JSONObject authReply() throws Exception {
        return onlyReply("authenticateBlizzardAccount");
    }

    /** The host's own "battle" login, of an account that MobileAuth authenticated. */
    private BlzAccount battleNetLogin(String battleNetAccountId) {
        // Device.guest leaves a guest authenticated in MobileAuth. With null the host reports that
        // same account, otherwise the given id, so the two can be made to differ.
        BlzAccount account = Device.guest(MobileAuth.getInstance());
        host.setPropStr("BATTLE_NET_ACCOUNT_ID", battleNetAccountId == null ? account.getAccountId() : battleNetAccountId);
        return account;
    }

    @Test
    public void initAndChannelInfo() throws Exception {
        load("other", "");
        // An array, so the lambda can write to it; -1 shows whether the callback ran at all.
        int[] code = {-1};

        zhanwang.init(c -> code[0] = c);

        assertEquals(0, code[0]);
        assertEquals("zhanwang", zhanwang.getChannel());
        assertEquals("6.1.0(1)", zhanwang.getSDKVersion());
        assertTrue(zhanwang.hasFeature("INNER_MODE_NO_PAY"));
        assertTrue(zhanwang.hasFeature("INNER_MODE_SECOND_CHANNEL"));
    }

    @Test
    public void loginIsLocal() throws Exception {
        load("other", "");
        assertEquals("not_login", zhanwang.getLoginSession());

        zhanwang.login();

        // Read straight after login() without waiting, so login answered before returning, with
        // code 0 and a fixed uid and session.
        assertEquals(0, (int) zhanwang.loginDoneCodes.get(0));
        assertEquals("zhangwangUid", zhanwang.getLoginUid());
        assertEquals("zhangwangSession", zhanwang.getLoginSession());
    }

    @Test
    public void blizzardInitSetsUpMobileAuth() throws Exception {
        load("other", "");

        assertEquals("game", MobileAuth.getInstance().getConfig().getAppId());
        assertEquals(server.url(), MobileAuth.getInstance().getConfig().getEnvironment().getLoginUrlString());
        assertEquals("b1", MobileAuth.getInstance().getConfig().getBuildId());
        // On this channel, blizzardInit asks nothing of the host.
        assertTrue(host.ntExtendFuncs.isEmpty());
    }

    @Test
    public void blizzardInitOnTheNeteaseChannelAsksForBattleNet() throws Exception {
        load("netease", "battle");

        assertEquals("initBattleNet", new JSONObject(host.ntExtendFuncs.get(0)).getString("methodId"));
    }

    @Test
    public void setBlizzardRegionIdTurnsTheChannelOn() throws Exception {
        load("other", "");

        setRegion();

        assertEquals("CN", host.getPropStr("BLIZZARD_REGION_ID"));
        JSONObject common = new JSONObject(host.getJfSauthChannelMap().get("channel_common"));
        assertEquals(1, common.getInt("is_baoxue"));
        assertEquals("CN", common.getString("baoxue_regionId"));
    }

    @Test
    public void gameLoginBeforeTheRegionDoesNothing() throws Exception {
        load("netease", "battle");
        BlzAccount account = battleNetLogin(null);

        // The bound netease battle login answers on the caller's thread, so a reply would be here.
        gameLogin(bound(account.getAccountId(), "0"), "jf-key");
        setRegion();
        // Only this second login, after the region is set, may answer; authReply's single-reply
        // check proves the first did not.
        gameLogin(bound(account.getAccountId(), "0"), "jf-key");

        assertEquals(1, authReply().getInt("result"));
    }

    @Test
    public void newGuestIsCreatedAndBound() throws Exception {
        load("other", "");
        setRegion();

        // No soft_account, so the channel generates a guest and binds it on the server under AID.
        gameLogin(null, "jf-key");

        JSONObject reply = authReply();
        assertEquals(1, reply.getInt("result"));
        assertEquals(reply.getString("accountId"), server.boundSoftAccount(AID));
        assertEquals(reply.getString("bnetGuestID"), server.boundGuestId(AID));
        assertEquals("CN", reply.getString("regionId"));
        assertEquals("prod_cn", reply.getString("environmentType"));
        // The auth reply is also written to the client log.
        assertTrue(zhanwang.clientLogs.get(0).contains("extendFuncCall.authenticateBlizzardAccount"));
    }

    @Test
    public void boundGuestIsAuthenticated() throws Exception {
        load("other", "");
        setRegion();
        BlzAccount guest = Device.guest(MobileAuth.getInstance());
        // Logging out first means the game login itself must authenticate the bound guest.
        MobileAuth.getInstance().setAuthenticatedAccount(null, null);

        gameLogin(bound(guest.getAccountId(), guest.getBnetGuestId()), "jf-key");

        JSONObject reply = authReply();
        assertEquals(1, reply.getInt("result"));
        assertEquals(guest.getAccountId(), reply.getString("accountId"));
        assertEquals(guest.getBnetGuestId(), reply.getString("bnetGuestID"));
        // A bound guest is only authenticated, not bound again, so the server holds no new bind
        // for AID.
        assertNull(server.boundSoftAccount(AID));
    }

    @Test
    public void refusedBindAnswersWithTheServersCode() throws Exception {
        load("other", "");
        setRegion();

        // Signed with a key the server does not hold: result 3 carries the server's HTTP status.
        gameLogin(null, "wrong-key");

        JSONObject reply = authReply();
        assertEquals(3, reply.getInt("result"));
        assertEquals(401, reply.getInt("blizzardCode"));

        // A reply that is not JSON, such as an error page, is a refusal too.
        host.setPropStr("UNISDK_JF_GAS3_URL", server.url() + "gone");
        zhanwang.ntGameLoginSuccess();
        // The first reply is already in, so the test waits for a second one.
        Device.await(() -> zhanwang.extendFuncCalls.size() > 1);
        reply = replies("authenticateBlizzardAccount").get(1);
        assertEquals(3, reply.getInt("result"));
        assertEquals("Not Found", reply.getString("blizzardMsg"));
    }

    @Test
    public void rejectedGuestIdAnswersWithTheSdksCode() throws Exception {
        load("other", "");
        setRegion();

        // A guest id the server does not know: result 2 carries the SDK's own error code instead
        // of an HTTP status.
        gameLogin(bound("100", "unknown-guest"), "jf-key");

        JSONObject reply = authReply();
        assertEquals(2, reply.getInt("result"));
        assertEquals(ErrorCode.GUEST_SOFT_ACCOUNT_INVALID_ID.getCode(), reply.getInt("blizzardCode"));
    }

    @Test
    public void neteaseBattleLoginOfTheBoundAccount() throws Exception {
        load("netease", "battle");
        setRegion();
        BlzAccount account = battleNetLogin(null);

        gameLogin(bound(account.getAccountId(), "0"), "jf-key");

        JSONObject reply = authReply();
        assertEquals(1, reply.getInt("result"));
        assertEquals(account.getAccountId(), reply.getString("accountId"));
    }

    @Test
    public void neteaseBattleLoginOfAnotherAccountThanTheBoundOne() throws Exception {
        load("netease", "battle");
        setRegion();
        battleNetLogin(null);

        // The bound account differs from the one the host logged in, giving result 999 with code
        // -2.
        gameLogin(bound("another", "0"), "jf-key");

        JSONObject reply = authReply();
        assertEquals(999, reply.getInt("result"));
        assertEquals(-2, reply.getInt("blizzardCode"));
    }

    @Test
    public void neteaseBattleLoginIsBoundWithGuestIdZero() throws Exception {
        load("netease", "battle");
        setRegion();
        BlzAccount account = battleNetLogin(null);

        // Nothing is bound yet, so the host's account is bound with guest id "0".
        gameLogin(null, "jf-key");

        assertEquals(1, authReply().getInt("result"));
        assertEquals(account.getAccountId(), server.boundSoftAccount(AID));
        assertEquals("0", server.boundGuestId(AID));
    }

    @Test
    public void neteaseBattleLoginOfAnotherAccountThanTheSdks() throws Exception {
        load("netease", "battle");
        setRegion();
        // The host reports an account MobileAuth did not authenticate, giving 999 with code -1,
        // against -2 for a mismatch with the bound account.
        battleNetLogin("another");

        gameLogin(null, "jf-key");

        JSONObject reply = authReply();
        assertEquals(999, reply.getInt("result"));
        assertEquals(-1, reply.getInt("blizzardCode"));
    }

    @Test
    public void getBattleTagAnswersWithTheRulesAndTheAccount() throws Exception {
        load("other", "");
        // Sent before any account is authenticated; onlyReply below shows this call gave no reply.
        zhanwang.extendFunc("{\"methodId\":\"getBattleTag\"}");
        Device.guest(MobileAuth.getInstance());

        zhanwang.extendFunc("{\"methodId\":\"getBattleTag\"}");

        JSONObject reply = onlyReply("getBattleTag");
        assertEquals(1, reply.getInt("result"));
        assertTrue(reply.getString("changeRules").contains("\"minLength\": 3"));
        // The rules and the account info come back as JSON text inside the reply, hence the
        // substring checks.
        assertTrue(reply.getString("accountInfo").contains("\"isGenerated\": true"));
    }

    @Test
    public void setBattleTagAnswersWithTheNewTag() throws Exception {
        load("other", "");
        Device.guest(MobileAuth.getInstance());
        // An empty tag gives no reply, as onlyReply below confirms.
        zhanwang.extendFunc("{\"methodId\":\"setBattleTag\",\"battleTag\":\"\"}");

        zhanwang.extendFunc("{\"methodId\":\"setBattleTag\",\"battleTag\":\"Renamed\"}");

        JSONObject reply = onlyReply("setBattleTag");
        assertEquals(1, reply.getInt("result"));
        // The server appends a suffix after '#' to the requested name.
        assertTrue(reply.getString("battleTag").startsWith("Renamed#"));
    }

    @Test
    public void setBattleTagThatBreaksTheRules() throws Exception {
        load("other", "");
        Device.guest(MobileAuth.getInstance());

        zhanwang.extendFunc("{\"methodId\":\"setBattleTag\",\"battleTag\":\"no way\"}");

        // Only the first reply is checked. A rule-breaking name comes back as result 2 with
        // BATTLETAG_CHANGE_FAILED.
        JSONObject reply = replies("setBattleTag").get(0);
        assertEquals(2, reply.getInt("result"));
        assertEquals(ErrorCode.BATTLETAG_CHANGE_FAILED.getCode(), reply.getInt("blizzardCode"));
    }
}
