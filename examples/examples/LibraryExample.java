/*
 * Drives MobileAuth end to end under Robolectric against a local AccountServer: a web login
 * through the SDK's activities, then a guest account, then a battle tag read and a battle tag
 * change. Each SDK callback goes through print, which also records it in heard. Before each next
 * step the run waits on the size of heard, so the steps run in order even though the SDK answers
 * asynchronously. No activity is really launched: the test takes each intent that Robolectric
 * recorded and builds the activity from it.
 */
package examples;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.telravik.mobile.auth.AuthenticationFlowListener;
import com.telravik.mobile.auth.AuthenticationListener;
import com.telravik.mobile.auth.CallbackManager;
import com.telravik.mobile.auth.Device;
import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.MobileAuthConfig;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.battletag.BattleTagChangeListener;
import com.telravik.mobile.auth.battletag.BattleTagChangeValue;
import com.telravik.mobile.auth.battletag.BattleTagInfo;
import com.telravik.mobile.auth.battletag.BattleTagInfoListener;
import com.telravik.mobile.auth.environment.Environment;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.error.BattleTagChangeErrorContainer;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.internal.webflow.AuthManagementActivity;
import com.telravik.mobile.auth.internal.webflow.AuthRedirectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.AccountServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays an app that uses the MobileAuth SDK, and its browser, against the stand-in account
 * server: a web login, a guest account, a battle tag read and changed. Run it with
 * {@code mvn -q test -Dtest=LibraryExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /**
     * Every callback result, in arrival order. The awaits below count its entries to know a step
     * has answered: 2 after the login and the guest, 3 after the tag read, 4 after the tag change.
     */
    private final List<Object> heard = new ArrayList<>();

    /**
     * Prints the value and also records it in heard. The browser URL printout below goes straight
     * to System.out, so it is not counted.
     */
    private void print(Object what) {
        System.out.println(what);
        heard.add(what);
    }

    @Test
    public void run() throws Exception {
        AccountServer server = new AccountServer("key");
        MobileAuth mobileAuth = MobileAuth.getInstance();
        // The login URL and the account creation URL both point at the local server. The battle
        // tag client takes its base URL from the account creation URL, so tag calls reach this
        // same server.
        mobileAuth.init(Device.signedApp(), new MobileAuthConfig.Builder()
                .setAppId("example")
                .setCustomUrlScheme(Device.SCHEME)
                .setEnvironment(new Environment.Builder().setLoginUrl(server.url())
                        .setAccountCreationUrl(server.url()).setEnvironmentType(EnvironmentType.PROD).build())
                .build());

        CallbackManager callbackManager = CallbackManager.Factory.create();
        // The web login's outcome reaches this listener through callbackManager, which is handed
        // the SDK activity's result further down.
        mobileAuth.registerAuthFlowListener(callbackManager, new AuthenticationFlowListener() {
            @Override
            public void onError(BlzMobileAuthError error) {
                print("login error: " + error);
            }

            @Override
            public void onCancel() {
                print("login cancelled");
            }

            @Override
            public void onAuthenticated(BlzAccount blzAccount) {
                print("authenticated: " + blzAccount);
            }
        });
        // A bare activity plays the app's screen. startAuthenticationFlow only records an intent
        // with Robolectric; nothing is launched.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        mobileAuth.startAuthenticationFlow(app);

        // Android starts the SDK's activity for a result; it opens the login page in a Custom Tab.
        Application android = RuntimeEnvironment.getApplication();
        // getNextStartedActivity pops the recorded intents in order. The first is the SDK
        // activity's intent; setup() takes that activity through create, start and resume, and
        // during them it records the Custom Tab intent that the next line reads.
        ActivityController<AuthManagementActivity> sdkActivity = Robolectric.buildActivity(
                AuthManagementActivity.class, shadowOf(android).getNextStartedActivity()).setup();
        Uri page = shadowOf(android).getNextStartedActivity().getData();
        // Pausing and stopping mimics the browser covering the SDK activity, so the later restart
        // and resume follow the lifecycle of a real return from the browser.
        sdkActivity.pause().stop();
        // The query is dropped only from the printout; its flowTrackingId is still read from page
        // below.
        System.out.println("browser opens " + page.buildUpon().clearQuery().build());

        // The user signs in on the site, which redirects the browser to the app's scheme.
        AccountServer.Account user = server.createAccount("Player");
        // The redirect carries the session token ST and the account id. It also carries the
        // flowTrackingId copied from the opened page's query, so it matches the flow that page
        // belongs to.
        Uri redirect = Uri.parse(Device.SCHEME + "://localhost:0/?ST=" + user.token + "&accountId=" + user.id
                + "&flow_type=hard_account_login&flowTrackingId=" + page.getQueryParameter("flowTrackingId"));
        // AuthRedirectActivity receives the browser's VIEW intent and records an intent back to
        // the SDK activity, which the next line delivers.
        Robolectric.buildActivity(AuthRedirectActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup();
        // newIntent hands over the redirect before restart and resume, so the SDK activity has it
        // when it resumes and sets the result read below.
        sdkActivity.newIntent(shadowOf(android).getNextStartedActivity()).restart().resume();
        // The app hands its activity result to the callback manager.
        callbackManager.onActivityResult(101, shadowOf(sdkActivity.get()).getResultCode(),
                shadowOf(sdkActivity.get()).getResultIntent());

        // A generated guest also becomes the authenticated account, which getAuthenticatedAccount
        // below relies on.
        mobileAuth.generateGuestSoftAccount(new AuthenticationListener() {
            @Override
            public void onError(BlzMobileAuthError error) {
                print("guest error: " + error);
            }

            @Override
            public void onAuthenticated(BlzAccount blzAccount) {
                print("guest account: " + blzAccount);
            }
        });
        // Two entries: the login result and the guest account, in whichever order they arrive.
        Device.await(() -> heard.size() == 2);

        BlzAccount guest = mobileAuth.getAuthenticatedAccount();
        // The tag is read for the guest, and the same account is changed next.
        mobileAuth.getBattleTagInfo(guest, new BattleTagInfoListener() {
            @Override
            public void onBattleTagInfoRetrieved(BattleTagInfo battleTagInfo) {
                print("battle tag info: " + battleTagInfo);
            }

            @Override
            public void onError(BlzMobileAuthError error) {
                print("battle tag info error: " + error);
            }
        });
        Device.await(() -> heard.size() == 3);

        // The server's reply supplies either the full new tag or the list of rule errors in the
        // error container.
        mobileAuth.setBattleTag(guest, "Explorer", new BattleTagChangeListener() {
            @Override
            public void onBattleTagChange(BattleTagChangeValue battleTagChangeValue) {
                print("battle tag changed: " + battleTagChangeValue);
            }

            @Override
            public void onError(BlzMobileAuthError error, BattleTagChangeErrorContainer errorContainer) {
                print("battle tag change error: " + error + " " + errorContainer);
            }
        });
        // The change is the fourth answer; only after it are the stored accounts printed and the
        // server stopped.
        Device.await(() -> heard.size() == 4);
        System.out.println("accounts on the device: " + mobileAuth.getAllAccounts());
        server.stop();
    }
}
