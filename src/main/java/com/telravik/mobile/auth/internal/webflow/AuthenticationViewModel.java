package com.telravik.mobile.auth.internal.webflow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Contract for an object used to facilitate the completion of an authentication flow
 */
public interface AuthenticationViewModel {
    /**
     * @return The result code for the authentication flow.
     */
    int getResultCode();

    /**
     * This method takes all appropriate action based on
     * the login results (adding/updating an account, surfacing an error) and returns the result intent.
     *
     * @param callerContext The context of the caller requesting login.
     * @param webAuthResultUri The Uri returned by the login flow from the web.
     */
    @NonNull
    Intent completeLogin(@NonNull Context callerContext, @NonNull Uri webAuthResultUri);
}
