package com.telravik.mobile.auth.internal.error;

/**
 * A reply with an unsuccessful HTTP status: its code and error body become the message.
 */
public class HttpResponseException extends BlzMobileAuthException {

    public HttpResponseException(String errorBody, int code) {
        super("HTTP " + code + ": " + errorBody);
    }
}
