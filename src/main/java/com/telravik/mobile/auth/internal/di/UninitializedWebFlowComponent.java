/*
 * FlowComponent with no flow state. It reports WebFlowType.UNKNOWN and an empty tracking id, and
 * it hands out a verifier whose nonce is empty and whose decrypt always throws.
 */
package com.telravik.mobile.auth.internal.di;

import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.security.CodeVerifier;

import static com.telravik.mobile.auth.internal.constants.AuthConstants.EMPTY_STRING;

public class UninitializedWebFlowComponent implements FlowComponent {

    @Override
    public WebFlowType getWebFlowType() {
        return WebFlowType.UNKNOWN;
    }

    @Override
    public CodeVerifier getCodeVerifier() {
        // Each call builds a fresh anonymous verifier. Its generateNonce does nothing, so the
        // nonce stays empty and its bytes stay zero-length.
        return new CodeVerifier() {

            @Override
            public void generateNonce() { }
            @Override
            public byte[] getNonceBytes() {
                return new byte[0];
            }
            @Override
            public String getNonce() {
                return EMPTY_STRING;
            }
            @Override
            public String decrypt(String ciphertext) throws Exception {
                // Throws an unchecked exception for any input, so every decrypt attempt through
                // this component fails.
                throw new RuntimeException("Web Flow Component is uninitialized");
            }
        };
    }

    @Override
    public String getFlowTrackingId() {
        return EMPTY_STRING;
    }
}
