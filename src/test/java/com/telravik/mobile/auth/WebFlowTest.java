package com.telravik.mobile.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.account.infoservice.AccountInfoUpdaterImpl;
import com.telravik.mobile.auth.internal.intent.IntentReader;
import com.telravik.mobile.auth.internal.webflow.AuthManagementViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;

import standin.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web flows, from the app's start to the listener. */
@RunWith(RobolectricTestRunner.class)
public class WebFlowTest {

    private AccountServer server;
    private MobileAuth mobileAuth;
    private AccountServer.Account account;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer("key");
        mobileAuth = Device.initSdk(server);
        account = server.createAccount("Player");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String login(AccountServer.Account account, String flowType) {
        // For example, login(account, "hard_account_login") gives
        // "ST=<token>&accountId=<id>&flow_type=hard_account_login"; WebFlow.redirect then appends
        // the flow's flowTrackingId.
        return "ST=" + account.token + "&accountId=" + account.id + "&flow_type=" + flowType;
    }

    /**
     * Runs a whole login and returns what reached onAuthenticated, so a later flow finds a stored
     * hard account; this is null if the flow ended some other way.
     */
    private BlzAccount logIn(AccountServer.Account account) {
        WebFlow flow = new WebFlow();
        flow.start(mobileAuth::startAuthenticationFlow);
        flow.redirect(login(account, "hard_account_login"));
        return flow.authenticated;
    }

    @Test
    public void loginFlowAuthenticatesTheAccount() {
        WebFlow flow = new WebFlow();
        assertTrue(flow.start(mobileAuth::startAuthenticationFlow));
        // The login flow opens the page directly, so its launched URL is also the page that
        // carries flowTrackingId.
        assertEquals("/login", flow.launched.getPath());

        flow.redirect(login(account, "hard_account_login"));

        assertEquals(account.id, flow.authenticated.getAccountId());
        assertEquals(account.token, mobileAuth.getAuthenticatedAccount().getAuthToken());
        // The display name is filled in by a later account info update, so the test waits for it
        // instead of reading it straight after the redirect.
        Device.await(() -> "Player".equals(mobileAuth.getAuthenticatedAccount().getDisplayName()));
        // Reports reach the server from io threads, so the complete report is awaited, and by then
        // exactly one init report is expected for the same flow.
        Device.await(() -> reports(flow, "complete") == 1);
        assertEquals(1, reports(flow, "init"));
    }

    private long reports(WebFlow flow, String stage) {
        // The tracking id is read from page(), so for flows that launch an SSO or logout URL it
        // comes from the page in ref.
        String trackingId = flow.page().getQueryParameter("flowTrackingId");
        // A report counts only when it holds this flow's tracking id and the exact JSON pair, for
        // example "flow_stage":"complete" for the stage "complete".
        return server.clientReports.stream().filter(r -> r.contains(trackingId)
                && r.contains("\"flow_stage\":\"" + stage + "\"")).count();
    }

    @Test
    public void flowRestoredAfterTheAppWasKilledKeepsItsType() {
        WebFlow flow = new WebFlow();
        flow.start(mobileAuth::startAuthenticationFlow);
        // The singleton is reset and inited again before the activity is recreated, so the flow
        // can only continue from the activity's saved state.
        flow.appRestarts(() -> Device.initSdk(server));

        flow.redirect(login(account, "hard_account_login"));

        assertEquals(account.id, flow.authenticated.getAccountId());
        Device.await(() -> reports(flow, "complete") == 1);
        // No switch report means the restored flow kept its login type rather than being treated
        // as another flow.
        assertEquals(0, reports(flow, "switch"));
    }

    /** The site may send the token encrypted under the flow's code_verifier nonce. */
    private static String encrypt(String token, String nonce) throws Exception {
        // The key is the SHA-256 of the nonce's decoded bytes, so it is always 32 bytes long and
        // the cipher runs as AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(Base64.decode(nonce, Base64.URL_SAFE | Base64.NO_PADDING));
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // The layout is one leading byte set to 1, then 16 bytes where the IV goes, then the
        // ciphertext; the IV slots keep the array's default, which equals iv. A 10-byte token pads
        // to 16 cipher bytes, giving a 33-byte payload.
        byte[] payload = new byte[1 + iv.length + cipherText.length];
        payload[0] = 1;
        System.arraycopy(cipherText, 0, payload, 1 + iv.length, cipherText.length);
        // URL-safe, unpadded and unwrapped, so the result can go into a query parameter unchanged.
        return Base64.encodeToString(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Test
    public void encryptedTokenIsDecryptedWithTheFlowsNonce() throws Exception {
        WebFlow flow = new WebFlow();
        flow.start(mobileAuth::startAuthenticationFlow);
        // The nonce is the code_verifier the SDK put on the launched URL, and STT=enc in the
        // redirect marks ST as encrypted.
        String encrypted = encrypt(account.token, flow.launched.getQueryParameter("code_verifier"));

        flow.redirect("ST=" + encrypted + "&STT=enc&accountId=" + account.id + "&flow_type=hard_account_login");

        assertEquals(account.token, flow.authenticated.getAuthToken());
    }

    @Test
    public void tokenThatDoesNotDecryptIsAnError() throws Exception {
        WebFlow flow = new WebFlow();
        flow.start(mobileAuth::startAuthenticationFlow);
        // A nonce other than the flow's yields a different key, so the SDK cannot recover the
        // token.
        String otherNonce = Base64.encodeToString(new byte[64], Base64.URL_SAFE | Base64.NO_PADDING);

        flow.redirect("ST=" + encrypt(account.token, otherNonce) + "&STT=enc&accountId=" + account.id
                + "&flow_type=hard_account_login");

        assertEquals(ErrorCode.SECURITY_UNABLE_TO_DECRYPT_AUTH_TOKEN.getCode(), flow.error.getCode());
        // On a decryption failure nothing is stored as the authenticated account.
        assertNull(mobileAuth.getAuthenticatedAccount());

        // Without a flow component there is no nonce to decrypt with.
        AuthManagementViewModel viewModel = new AuthManagementViewModel(mobileAuth.getConfigComponent(),
                null, new AccountInfoUpdaterImpl(HttpUrl.get(server.url())));
        // Built with a null flow component, the view model has no nonce, and the result intent
        // carries UNKNOWN_ERROR rather than the decryption error above.
        Intent result = viewModel.completeLogin(RuntimeEnvironment.getApplication(), Uri.parse(Device.SCHEME
                + "://localhost/?ST=x&STT=enc&accountId=" + account.id + "&flow_type=hard_account_login"));
        assertEquals(ErrorCode.UNKNOWN_ERROR.getCode(), new IntentReader(result).getMobileAuthError().getCode());
    }

    @Test
    public void cancelledFlowReachesOnCancel() {
        WebFlow flow = new WebFlow();
        flow.start(mobileAuth::startAuthenticationFlow);

        flow.redirect("cancel=true&flow_type=hard_account_login");

        assertTrue(flow.cancelled);
        assertNull(flow.authenticated);
    }

    @Test
    public void closingTheBrowserCancelsTheFlow() {
        WebFlow flow = new WebFlow();
        flow.start(mobileAuth::startAuthenticationFlow);

        flow.closeBrowser();

        assertTrue(flow.cancelled);
    }

    @Test
    public void secondFlowWaitsForTheFirst() {
        WebFlow flow = new WebFlow();
        flow.start(mobileAuth::startAuthenticationFlow);

        Application application = RuntimeEnvironment.getApplication();
        mobileAuth.startCreateAccountFlow(Robolectric.buildActivity(Activity.class).setup().get());
        // While the first flow is open, the second start launches no activity at once.
        assertNull(shadowOf(application).peekNextStartedActivity());

        flow.redirect(login(account, "hard_account_login"));
        WebFlow next = new WebFlow();
        // Once the first flow has finished, the waiting flow can start, and it is cancelled so
        // nothing is left open.
        assertTrue(next.start(mobileAuth::startCreateAccountFlow));
        next.redirect("cancel=true");
    }

    @Test
    public void challengeFlowReauthenticatesTheStoredAccount() throws Exception {
        logIn(account);
        WebFlow flow = new WebFlow();
        flow.start(app -> mobileAuth.startChallengeFlow(app, server.url() + "login/challenge?r=x"));
        // The challenge launches the logout URL, whose r parameter sends the browser back to the
        // app's redirect URL.
        assertEquals("/login/logout", flow.launched.getPath());
        assertEquals(Device.SCHEME + "://localhost:0/", flow.page().getQueryParameter("r"));

        flow.redirect("accountId=" + account.id + "&flow_type=login_challenge");

        // The redirect carries no ST, so the token comes from the account stored by logIn.
        assertEquals(account.token, flow.authenticated.getAuthToken());

        // The site may encrypt the challenge's token too; the stored account's token is used.
        WebFlow encrypted = new WebFlow();
        encrypted.start(app -> mobileAuth.startChallengeFlow(app, server.url() + "login/challenge?r=x"));
        // The nonce is read from page() here because the launched logout URL carries the flow's
        // parameters only inside its ref.
        encrypted.redirect("ST=" + encrypt(account.token, encrypted.page().getQueryParameter("code_verifier"))
                + "&STT=enc&accountId=" + account.id + "&flow_type=login_challenge");

        assertEquals(account.token, encrypted.authenticated.getAuthToken());
    }

    @Test
    public void challengeForAnUnknownAccountFails() {
        WebFlow flow = new WebFlow();
        // No account was logged in first, so the challenged account id matches nothing stored.
        flow.start(app -> mobileAuth.startChallengeFlow(app, server.url() + "login/challenge"));

        flow.redirect("accountId=" + account.id + "&flow_type=login_challenge");

        assertEquals(ErrorCode.CHALLENGE_ACCOUNT_NOT_FOUND.getCode(), flow.error.getCode());
    }

    @Test
    public void createAccountFlowAuthenticatesTheNewAccount() {
        WebFlow flow = new WebFlow();
        flow.start(mobileAuth::startCreateAccountFlow);
        // The create-account flow launches the creation page and returns with the
        // hard_account_creation type.
        assertEquals("/creation", flow.launched.getPath());

        flow.redirect(login(account, "hard_account_creation"));

        assertEquals(account.id, flow.authenticated.getAccountId());
    }

    @Test
    public void healUpFlowGoesThroughAnSsoUrlAndRetiresTheGuestId() {
        BlzAccount guest = Device.guest(mobileAuth);
        // Init runs again with logging on, so ShadowLog can show that the SSO token below never
        // appears in a log message.
        mobileAuth.init(Device.signedApp(), mobileAuth.getConfig().newBuilder().setLoggingEnabled(true).build());
        WebFlow flow = new WebFlow();
        flow.start(app -> mobileAuth.startHealUpFlow(app, guest));
        assertEquals("/login/sso", flow.launched.getPath());
        assertEquals("/creation/completion", flow.page().getPath());
        // The ref holds a completion URL with its own query, which is why the raw launched string
        // contains "/creation/completion?".
        assertTrue(flow.launched.toString().contains("/creation/completion?"));
        String ssoToken = flow.launched.getQueryParameter("token");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(ssoToken)));

        flow.redirect("ST=" + guest.getAuthToken() + "&accountId=" + guest.getAccountId()
                + "&flow_type=account_healup");

        assertEquals(guest.getAccountId(), flow.authenticated.getAccountId());
        // The account keeps its guest's id but is no longer stored as a soft account.
        assertFalse(mobileAuth.getAccountById(guest.getAccountId()).isSoftAccount());
    }

    @Test
    public void healUpOfAnAccountWithoutGuestIdFails() {
        BlzAccount hard = logIn(account);
        WebFlow flow = new WebFlow();

        // The SDK refuses before starting any activity, so start returns false with the error
        // already set.
        assertFalse(flow.start(app -> mobileAuth.startHealUpFlow(app, hard)));

        assertEquals(ErrorCode.HEALUP_MISSING_BNET_GUEST_ID.getCode(), flow.error.getCode());
    }

    @Test
    public void mergeFlowRemovesTheMergedAccount() {
        BlzAccount guest = Device.guest(mobileAuth);
        WebFlow flow = new WebFlow();
        flow.start(app -> mobileAuth.startMergeFlow(app, guest));
        assertEquals("/creation/merge", flow.launched.getPath());
        // The two-argument merge asks for NATIVE_HANDOFF; passing true, as the next test does,
        // asks for MERGE_SUMMARY_HANDOFF.
        assertEquals("NATIVE_HANDOFF", flow.launched.getQueryParameter("continuation-type"));

        flow.redirect(login(account, "account_merge") + "&status=success&oldAccountId=" + guest.getAccountId());

        assertEquals(account.id, flow.authenticated.getAccountId());
        // The merged guest is removed after the flow completes, so its removal is awaited.
        Device.await(() -> mobileAuth.getAccountById(guest.getAccountId()) == null);
    }

    @Test
    public void mergeWithSummaryAndAFailedMerge() {
        BlzAccount guest = Device.guest(mobileAuth);
        WebFlow flow = new WebFlow();
        flow.start(app -> mobileAuth.startMergeFlow(app, guest, true));
        assertEquals("MERGE_SUMMARY_HANDOFF", flow.launched.getQueryParameter("continuation-type"));

        flow.redirect(login(account, "account_merge") + "&status=error&error=E1&oldAccountId=" + guest.getAccountId());

        assertEquals(ErrorCode.ACCOUNT_MERGE_FAILED.getCode(), flow.error.getCode());
        // On a failed merge the guest stays stored as a soft account.
        assertTrue(mobileAuth.getAccountById(guest.getAccountId()).isSoftAccount());
    }
}
