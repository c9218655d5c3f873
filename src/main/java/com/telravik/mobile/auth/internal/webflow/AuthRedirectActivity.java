package com.telravik.mobile.auth.internal.webflow;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telravik.mobile.auth.internal.utils.Logger;

/**
 * Simple receiver Activity used to retrieve the redirect data from a Uri. Passes the
 * retrieved data into the AuthManagementActivity to be handled.
 */
public class AuthRedirectActivity extends AppCompatActivity {
    private static final String TAG = AuthRedirectActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "[onCreate]");
        Intent handlingIntent = AuthManagementActivity.createResponseHandlingIntent(this, getIntent().getData());
        startActivity(handlingIntent);
        finish();
    }
}
