/*
 * Contract for a verifier holding a nonce and decrypting payloads keyed on it.
 */
package com.telravik.mobile.auth.internal.security;

public interface CodeVerifier {
    void generateNonce();

    String getNonce();

    byte[] getNonceBytes();

    String decrypt(String payload) throws Exception;
}
