package com.telravik.mobile.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.internal.webflow.AuthManagementActivity;
import com.telravik.mobile.auth.internal.webflow.AuthRedirectActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app and the browser around a web flow, as Android and the account site do: the app
 * starts the flow, the browser opens the URL the SDK launched, then redirects back to the app's
 * scheme, and the app hands the activity result to its callback manager.
 */
final class WebFlow implements AuthenticationFlowListener {

    final CallbackManager callbackManager = CallbackManager.Factory.create();
    BlzAccount authenticated;
    BlzMobileAuthError error;
    boolean cancelled;

    private ActivityController<AuthManagementActivity> management;
    /** The URL the SDK opened in the Custom Tab. */
    Uri launched;

    WebFlow() {
        MobileAuth.getInstance().registerAuthFlowListener(callbackManager, this);
    }

    /** The app starts a flow; returns false if the SDK started no activity. */
    boolean start(Consumer<Activity> flow) {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        flow.accept(app);
        Application application = RuntimeEnvironment.getApplication();
        Device.await(() -> shadowOf(application).peekNextStartedActivity() != null || error != null);
        if (error != null) {
            return false;
        }
        Intent forResult = shadowOf(application).getNextStartedActivity();
        management = Robolectric.buildActivity(AuthManagementActivity.class, forResult).setup();
        launched = shadowOf(application).getNextStartedActivity().getData();
        management.pause().stop();
        return true;
    }

    /**
     * Android kills the app while the browser is on top; it comes back with the flow's activity
     * recreated from its saved state.
     */
    void appRestarts(Runnable init) {
        MobileAuth.getInstance().reset();
        init.run();
        management.recreate();
    }

    /**
     * The page the browser ends up on: an SSO or logout URL sends it on to its "ref".
     */
    Uri page() {
        return launched.getQueryParameter("flowTrackingId") != null
                ? launched : Uri.parse(launched.getQueryParameter("ref"));
    }

    /** The site sends the browser to the app's redirect URL with these query parameters. */
    void redirect(String query) {
        Uri redirect = Uri.parse(Device.SCHEME + "://localhost:0/?" + query
                + "&flowTrackingId=" + page().getQueryParameter("flowTrackingId"));
        // Android hands the browser's VIEW intent to the activity whose filter takes the scheme.
        Intent view = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(AuthRedirectActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(AuthRedirectActivity.class, view).setup();
        management.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        closeBrowser();
    }

    /** The browser goes away, back to the SDK's activity, which sets the app's activity result. */
    void closeBrowser() {
        management.restart().resume();
        ShadowActivity result = shadowOf(management.get());
        callbackManager.onActivityResult(101, result.getResultCode(), result.getResultIntent());
    }

    @Override
    public void onError(BlzMobileAuthError error) {
        this.error = error;
    }

    @Override
    public void onCancel() {
        cancelled = true;
    }

    @Override
    public void onAuthenticated(BlzAccount blzAccount) {
        authenticated = blzAccount;
    }
}
