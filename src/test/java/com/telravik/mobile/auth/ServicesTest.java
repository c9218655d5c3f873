package com.telravik.mobile.auth;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.ImportAccount;
import com.telravik.mobile.auth.battletag.BattleTagChangeValue;
import com.telravik.mobile.auth.battletag.BattleTagInfo;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.geoip.GeoIpInfo;
import com.telravik.mobile.auth.internal.geoip.GeoIpServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import standin.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SSO tokens and URLs, battle tags, GeoIP. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private AccountServer server;
    private MobileAuth mobileAuth;
    private AccountServer.Account player;
    /**
     * The account as the SDK stored it after the import; the tests copy it through newBuilder when
     * they need a bad token.
     */
    private BlzAccount account;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer("key");
        mobileAuth = Device.initSdk(server);
        player = server.createAccount("Player");
        Heard heard = new Heard();
        // The import answers through onImportComplete, so heard.await here returns the stored
        // BlzAccount.
        mobileAuth.importAccount(ImportAccount.createWithHardAccountAuthenticationToken(player.token), heard);
        account = heard.await();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void singleUseSsoToken() {
        Heard heard = new Heard();
        mobileAuth.generateSingleUseSsoToken(account, heard);
        assertTrue(heard.<String>await().startsWith("sso-"));

        Heard unknown = new Heard();
        mobileAuth.generateSingleUseSsoToken(account.newBuilder().setAuthToken("nope").build(), unknown);
        // The result is ignored; the call only waits until onError has fired.
        unknown.await();
        assertEquals(ErrorCode.WEB_SSO_SERVICE_INVALID_LOGIN_TOKEN.getCode(), unknown.error.getCode());
    }

    @Test
    public void singleUseSsoUrl() {
        Heard heard = new Heard();
        mobileAuth.generateSingleUseSsoUrl(account, "https://example.test/page?a=1", heard);

        HttpUrl url = HttpUrl.parse(heard.await());
        assertEquals(server.url() + "login/sso", url.newBuilder().query(null).build().toString());
        assertTrue(url.queryParameter("token").startsWith("sso-"));
        // The target URL travels in ref with its own query intact, and queryParameter gives it
        // back decoded.
        assertEquals("https://example.test/page?a=1", url.queryParameter("ref"));
    }

    @Test
    public void battleTagInfo() {
        Heard heard = new Heard();
        mobileAuth.getBattleTagInfo(account, heard);

        BattleTagInfo info = heard.await();
        // The tag's name is the one given to createAccount in setUp.
        assertEquals("Player", info.getAccountInfo().getBattleTag().getName());
        assertTrue(info.getAccountInfo().hasFreeChange());
        assertEquals(3, info.getChangeRules().get(0).getMinLength());

        Heard unknown = new Heard();
        mobileAuth.getBattleTagInfo(account.newBuilder().setAuthToken("nope").build(), unknown);
        unknown.await();
        assertEquals(ErrorCode.BATTLETAG_INFO_RETRIEVAL_FAILED.getCode(), unknown.error.getCode());
    }

    @Test
    public void battleTagChange() {
        Heard heard = new Heard();
        mobileAuth.setBattleTag(account, "Renamed", heard);

        BattleTagChangeValue changed = heard.await();
        assertEquals("Renamed", changed.getBattleTagInformation().getName());
        // The full tag is the name, a '#', then the code, so the code is read back from the same
        // reply rather than predicted.
        assertEquals("Renamed#" + changed.getBattleTagInformation().getCode(), changed.getBattleTag());
    }

    @Test
    public void battleTagThatBreaksTheRulesComesWithItsErrors() {
        Heard heard = new Heard();
        mobileAuth.setBattleTag(account, "x!", heard);
        heard.await();

        assertEquals(ErrorCode.BATTLETAG_CHANGE_FAILED.getCode(), heard.error.getCode());
        // "x!" has two characters, one fewer than the minimum length of 3 that battleTagInfo reads
        // from the rules, and the reply carries two rule errors, one of them about length.
        assertEquals(2, heard.errorContainer.getBattleTagChangeErrors().size());
        assertTrue(heard.errorContainer.toString().contains("LENGTH"));

        Heard unknown = new Heard();
        mobileAuth.setBattleTag(account.newBuilder().setAuthToken("nope").build(), "Valid", unknown);
        unknown.await();
        assertEquals(ErrorCode.BATTLETAG_CHANGE_FAILED.getCode(), unknown.error.getCode());
        // A token the server rejects fails with the same code but no per-rule errors, which is how
        // a test tells the two failures apart.
        assertEquals(null, unknown.errorContainer);
    }

    /** The real GeoIP URLs are routed to the stand-in, keeping the host they name. */
    @Test
    public void geoIpInfo() {
        HttpUrl standIn = HttpUrl.parse(server.url());
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().scheme("http")
                                .host(standIn.host()).port(standIn.port()).build())
                        .header("Host", chain.request().url().host())
                        .build())).build();
        Heard heard = new Heard();

        mobileAuth.getGeoIpInfo(new GeoIpServiceImpl.Builder().setEnvironmentType(EnvironmentType.PROD_CN)
                .setHttpClient(client).build(), heard);

        // For the PROD_CN environment the expected country is CN.
        assertEquals("CN", heard.<GeoIpInfo>await().getCountryAlpha2());
    }
}
