package com.telravik.mobile.auth;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

/** Listeners that keep what they hear, for the tests to read. */
final class Listeners {

    private Listeners() {
    }

    static class Auth implements AuthenticationListener {
        BlzAccount account;
        BlzMobileAuthError error;

        @Override
        public void onError(BlzMobileAuthError error) {
            this.error = error;
        }

        @Override
        public void onAuthenticated(BlzAccount blzAccount) {
            account = blzAccount;
        }
    }
}
