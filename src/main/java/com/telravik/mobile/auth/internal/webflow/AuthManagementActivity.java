/*
 * Holds the screen while a web login runs: it launches the caller's auth intent on its first
 * resume, then finishes the flow on the next resume. Redirects arrive through
 * createResponseHandlingIntent, and its flags route them to the existing instance's onNewIntent,
 * which swaps in the intent carrying the redirect Uri. authIntent and authStarted are written to
 * the saved-state bundle and read back in onCreate, so a recreated instance does not relaunch the
 * web flow. Completion is handed to AuthManagementViewModel, whose result code and intent become
 * this activity's result. A resume with no redirect data reports a cancel and sends telemetry.
 */
package com.telravik.mobile.auth.internal.webflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.error.UninitializedException;
import com.telravik.mobile.auth.internal.account.infoservice.AccountInfoUpdaterImpl;
import com.telravik.mobile.auth.internal.constants.AuthConstants;
import com.telravik.mobile.auth.internal.di.ConfigComponent;
import com.telravik.mobile.auth.internal.di.FlowComponent;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;
import com.telravik.mobile.auth.internal.intent.IntentWriter;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.FlowStage;
import com.telravik.mobile.auth.internal.utils.Logger;

/**
 * This activity serves as holding pattern while a WebAuth flow is executing, handling all starting/receiving of the
 * Web flow Activities.
 */
public class AuthManagementActivity extends AppCompatActivity {
    public static final String TAG = AuthManagementActivity.class.getSimpleName();

    /**
     * Both keys serve as intent extra names and as saved-state keys, so extractState reads either
     * bundle with the same code.
     */
    static final String KEY_AUTH_INTENT = "authIntent";
    static final String KEY_AUTH_STARTED = "authStarted";

    private ConfigComponent configComponent;
    /**
     * Assigned at the end of onCreate, so it stays null on the early-exit path where MobileAuth is
     * uninitialized.
     */
    private AuthenticationViewModel webAuthViewModel;

    private Intent authIntent;
    /**
     * False until authIntent has been launched; any resume after that is treated as the web flow
     * having returned.
     */
    private boolean authStarted = false;

    /**
     * Creates the intent that should be used to start the AuthenticationManagement process. This Intent should be given
     * to {@code startActivityForResult(Intent)}
     *
     * @param webAuthCallerIntent The Intent that started the web flow.
     * @return The intent used to start this Activity
     */
    public static Intent createStartIntent(Context context, Intent webAuthCallerIntent) {
        Intent intent = createBaseIntent(context);
        intent.putExtra(AuthManagementActivity.KEY_AUTH_INTENT, webAuthCallerIntent);
        return intent;
    }

    /**
     * Creates the Intent that should be used for returning the data from a redirect event. This Intent should be given
     * to {@code startActivity(Intent)}
     *
     * @param redirect The redirect data Uri
     * @return The resulting Intent
     */
    public static Intent createResponseHandlingIntent(Context context, Uri redirect) {
        Intent intent = createBaseIntent(context);
        intent.setData(redirect);
        // CLEAR_TOP removes the web flow activities stacked above this one, and SINGLE_TOP hands
        // the intent to the running instance's onNewIntent instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static Intent createBaseIntent(Context context) {
        return new Intent(context, AuthManagementActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "[onCreate]");
        try {
            // If the SDK is not initialized, the activity finishes at once with an ERROR result
            // whose intent carries UNKNOWN_ERROR, and no state is read.
            configComponent = MobileAuth.getInstance().getConfigComponent();
        } catch (UninitializedException e) {
            Logger.error(TAG, "Unable to obtain ConfigComponent from MobileAuth Instance", e);
            IntentWriter intentWriter = new IntentWriter(new Intent());
            intentWriter.setMobileAuthError(BlzMobileAuthErrorFactory.create(ErrorCode.UNKNOWN_ERROR, new BlzMobileAuthException(e)));
            setResult(AuthConstants.ResultCode.ERROR, intentWriter.getIntent());
            finish();
            return;
        }
        // A fresh start reads the extras set by createStartIntent. A recreated instance reads the
        // saved bundle instead, so an already launched flow is not started again.
        if (savedInstanceState == null) {
            extractState(getIntent().getExtras());
        } else {
            extractState(savedInstanceState);
        }
        webAuthViewModel = new AuthManagementViewModel(
                configComponent,
                MobileAuth.getInstance().getFlowComponent(this),
                new AccountInfoUpdaterImpl(configComponent.getConfig().getEnvironment().getLoginUrl())
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.verbose(TAG, "[onNewIntent] Result Code: %s | Action: %s | Extras: %s | Data: %s", webAuthViewModel.getResultCode(), intent.getAction(), intent.getExtras(), intent.getData());
        // Replacing the intent is required because onResume reads getIntent(); without it the
        // original start intent, which has no data, would be seen and the flow reported as
        // canceled.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_AUTH_STARTED, authStarted);
        outState.putParcelable(KEY_AUTH_INTENT, authIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!authStarted) {
            startActivity(authIntent);
            authStarted = true;
        } else {
            // For example, if the user backs out of the web flow without a redirect, the intent is
            // still the start intent, getData() is null, and a cancel is reported.
            Intent intent = getIntent();
            if (intent.getData() != null) {
                Logger.verbose(TAG, "[onResume] Intent has data, completing successful login");
                handleCustomLoginResult(intent.getData());
            } else {
                Logger.warn(TAG, "[onResume] Intent missing data, sending canceled");
                handleAuthCanceled();
            }
            finish();
        }
    }

    private void extractState(Bundle savedInstanceState) {
        // This happens when the extras are null, for example when a redirect intent, which has
        // data but no extras, creates a fresh instance.
        if (savedInstanceState == null) {
            Logger.warn(TAG, "No stored state - unable to handle response");
            handleAuthCanceled();
            return;
        }

        authIntent = savedInstanceState.getParcelable(KEY_AUTH_INTENT);
        authStarted = savedInstanceState.getBoolean(KEY_AUTH_STARTED, false);
    }

    private void handleCustomLoginResult(@NonNull Uri redirectData) {
        Logger.verbose(TAG, "[handleCustomLoginResult] URL=" + redirectData);
        // The view model records its result code while completing the login, so getResultCode must
        // be read after this call.
        Intent webAuthResult = webAuthViewModel.completeLogin(this, redirectData);
        handleResultIntent(webAuthResult);
    }

    private void handleResultIntent(@NonNull Intent webAuthResult) {
        Logger.verbose(TAG, "[handleAuthComplete] Result Code: %s | Action: %s | %s", webAuthViewModel.getResultCode(), webAuthResult.getAction(), webAuthResult.getExtras());
        setResult(webAuthViewModel.getResultCode(), webAuthResult);
        finish();
    }

    private void handleAuthCanceled() {
        Logger.verbose(TAG, "[handleAuthCanceled]");

        FlowComponent flowComponent = MobileAuth.getInstance().getFlowComponent(this);

        // The cancel event is tagged with the tracking ID and flow type taken from the current
        // flow component.
        configComponent.getClientTelemetrySender().sendEvent(flowComponent.getFlowTrackingId(), flowComponent.getWebFlowType(), FlowStage.CANCEL);

        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
