/*
 * Tests the accounts MobileAuth stores and authenticates, each against a fresh AccountServer and
 * an SDK set up by Device.initSdk. Guests come from Device.guest, and hard accounts from
 * server.createAccount followed by importAccount. Each asynchronous call gets a Heard as its
 * listener: await() waits for its value and returns it, and error holds a failure. Some checks
 * read a Heard without awaiting, because those calls answered before returning.
 */
package com.telravik.mobile.auth;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.ImportAccount;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.account.manager.BlzAuthenticatorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The accounts the SDK keeps, and its guest accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private AccountServer server;
    private MobileAuth mobileAuth;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer("key");
        // initSdk ties the SDK to this server; accountsOfAnotherEnvironmentAreNotListed later
        // re-inits it with another environment type.
        mobileAuth = Device.initSdk(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for the import's answer before returning, so callers can read value or error at once.
     */
    private Heard importAccount(ImportAccount account) {
        Heard heard = new Heard();
        mobileAuth.importAccount(account, heard);
        heard.await();
        return heard;
    }

    @Test
    public void generatedGuestIsTheAuthenticatedSoftAccount() {
        BlzAccount guest = Device.guest(mobileAuth);

        assertTrue(guest.isSoftAccount());
        assertTrue(mobileAuth.isAuthenticated());
        assertEquals(guest.getAccountId(), mobileAuth.getAuthenticatedAccount().getAccountId());
        // The stored soft account keeps the guest id the server issued.
        assertEquals(guest.getBnetGuestId(), mobileAuth.getSoftAccounts().get(0).getBnetGuestId());
    }

    @Test
    public void authenticateSoftAccountLogsTheGuestIn() {
        BlzAccount guest = Device.guest(mobileAuth);
        // Logging out first makes the later check prove that authenticateSoftAccount set the
        // account again.
        mobileAuth.setAuthenticatedAccount(null, null);
        Heard heard = new Heard();

        mobileAuth.authenticateSoftAccount(guest.getSoftAccountId(), heard);

        assertEquals(guest.getAccountId(), heard.<BlzAccount>await().getAccountId());
        assertEquals(guest.getAccountId(), mobileAuth.getAuthenticatedAccount().getAccountId());
    }

    @Test
    public void rejectedGuestIdIsInvalidated() {
        BlzAccount guest = Device.guest(mobileAuth);
        // From here on the server refuses this guest id.
        server.retireGuest(guest.getBnetGuestId());
        Heard heard = new Heard();

        mobileAuth.authenticateSoftAccount(guest.getSoftAccountId(), heard);
        heard.await();

        assertEquals(ErrorCode.GUEST_SOFT_ACCOUNT_INVALID_ID.getCode(), heard.error.getCode());
        // The account stays stored but is flagged invalid, and a flagged account drops out of
        // getSoftAccounts.
        assertTrue(mobileAuth.getAccountById(guest.getAccountId()).getIsGuestIdInvalid());
        assertTrue(mobileAuth.getSoftAccounts().isEmpty());
    }

    @Test
    public void authenticatedAccountIsSetAndRemoved() {
        BlzAccount first = Device.guest(mobileAuth);
        BlzAccount second = Device.guest(mobileAuth);
        // The most recently generated guest is the authenticated one.
        assertEquals(second.getAccountId(), mobileAuth.getAuthenticatedAccount().getAccountId());

        Heard set = new Heard();
        mobileAuth.setAuthenticatedAccount(first.getAccountId(), set);
        assertEquals(first.getAccountId(), set.<BlzAccount>await().getAccountId());
        assertEquals(first.getAccountId(), mobileAuth.getAuthenticatedAccount().getAccountId());

        Heard unknown = new Heard();
        // An unknown id fails with AUTH_RESULT_ACCOUNT_NOT_FOUND and leaves the current account in
        // place. The error is read without awaiting, so it came back before the call returned.
        mobileAuth.setAuthenticatedAccount("404", unknown);
        assertEquals(ErrorCode.AUTH_RESULT_ACCOUNT_NOT_FOUND.getCode(), unknown.error.getCode());
        assertEquals(first.getAccountId(), mobileAuth.getAuthenticatedAccount().getAccountId());

        Heard removed = new Heard();
        // Passing null logs out: the listener gets the string "removed" and no account stays
        // authenticated.
        mobileAuth.setAuthenticatedAccount(null, removed);
        assertEquals("removed", removed.value);
        assertFalse(mobileAuth.isAuthenticated());
        assertNull(mobileAuth.getAuthenticatedAccount());
    }

    @Test
    public void importHardAccountReadsItsInfo() {
        AccountServer.Account account = server.createAccount("Player");

        // Imports by the auth token of a server account; the SDK fills in the account's id and
        // battle tag.
        BlzAccount imported = (BlzAccount) importAccount(
                ImportAccount.createWithHardAccountAuthenticationToken(account.token)).value;

        assertEquals(account.id, imported.getAccountId());
        assertTrue(imported.getBattleTag().startsWith("Player#"));
        // The imported token is stored with the account.
        assertEquals(account.token, mobileAuth.getAccountById(account.id).getAuthToken());
    }

    @Test
    public void importWithAnUnknownTokenFails() {
        Heard heard = importAccount(ImportAccount.createWithHardAccountAuthenticationToken("nope"));

        assertEquals(ErrorCode.IMPORT_ACCOUNT_INVALID_AUTH_TOKEN.getCode(), heard.error.getCode());
    }

    @Test
    public void importSoftAccountByGuestId() {
        BlzAccount guest = Device.guest(mobileAuth);
        Heard removed = new Heard();
        // Removing first means the import must rebuild the account from the guest id alone.
        mobileAuth.removeAccountById(guest.getAccountId(), removed);
        assertEquals(Boolean.TRUE, removed.await());

        BlzAccount imported = (BlzAccount) importAccount(
                ImportAccount.createWithSoftAccountBnetGuestId(guest.getBnetGuestId())).value;

        assertEquals(guest.getAccountId(), imported.getAccountId());
        // The reimported account keeps its id and is soft again.
        assertTrue(mobileAuth.getAccountById(guest.getAccountId()).isSoftAccount());
    }

    @Test
    public void importOfARejectedGuestIdFails() {
        Heard heard = importAccount(ImportAccount.createWithSoftAccountBnetGuestId("unknown"));

        assertEquals(ErrorCode.IMPORT_ACCOUNT_GUEST_SOFT_ACCOUNT_AUTHENTICATION_FAILED.getCode(),
                heard.error.getCode());
    }

    @Test
    public void accountsAreListedAndFoundById() {
        BlzAccount guest = Device.guest(mobileAuth);
        AccountServer.Account hard = server.createAccount("Player");
        importAccount(ImportAccount.createWithHardAccountAuthenticationToken(hard.token));

        List<BlzAccount> all = mobileAuth.getAllAccounts();
        // Both the guest and the imported hard account are listed, and only the guest counts as
        // soft. An unknown id gives null rather than an error.
        assertEquals(2, all.size());
        assertEquals(1, mobileAuth.getSoftAccounts().size());
        assertEquals(guest.getAccountId(), mobileAuth.getSoftAccounts().get(0).getAccountId());
        assertEquals(hard.token, mobileAuth.getAccountById(hard.id).getAuthToken());
        assertNull(mobileAuth.getAccountById("404"));
    }

    @Test
    public void accountsOfAnotherEnvironmentAreNotListed() {
        Device.guest(mobileAuth);

        // Re-init with the QA environment type. Accounts stored under the first environment are
        // then neither listed nor authenticated.
        mobileAuth.init(Device.signedApp(), Device.config(server, EnvironmentType.QA));

        assertTrue(mobileAuth.getAllAccounts().isEmpty());
        assertNull(mobileAuth.getAuthenticatedAccount());
    }

    @Test
    public void removeAccountById() {
        BlzAccount guest = Device.guest(mobileAuth);
        Heard heard = new Heard();

        mobileAuth.removeAccountById(guest.getAccountId(), heard);

        // Removing the authenticated account also logs it out.
        assertEquals(Boolean.TRUE, heard.await());
        assertNull(mobileAuth.getAccountById(guest.getAccountId()));
        assertFalse(mobileAuth.isAuthenticated());

        Heard again = new Heard();
        mobileAuth.removeAccountById(guest.getAccountId(), again);
        // A second removal of the same id answers FALSE rather than an error.
        assertEquals(Boolean.FALSE, again.await());
    }

    @Test
    public void authenticatorServiceBindsForTheAccountManager() {
        // The intent the account manager binds with, limited to this app's package.
        Intent bind = new Intent("android.accounts.AccountAuthenticator")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(BlzAuthenticatorService.class.getName(), services.get(0).serviceInfo.name);
        // The service is registered for that action with R.xml.authenticator as its metadata.
        assertEquals(R.xml.authenticator,
                services.get(0).serviceInfo.metaData.getInt("android.accounts.AccountAuthenticator"));

        BlzAuthenticatorService service = Robolectric.setupService(BlzAuthenticatorService.class);
        // onBind returns a binder for the authenticator action and null for a different action.
        assertNotNull(service.onBind(bind));
        assertNull(service.onBind(new Intent("other")));
    }
}
