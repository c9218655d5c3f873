/*
 * Holds the auth token that Gson serializes as the account-info request body.
 */
package com.telravik.mobile.auth.internal.account.infoservice;

public class BlzAccountInfoRequestBody {

    private String token;

    public BlzAccountInfoRequestBody(String token) {
        this.token = token;
    }

}
