/*
 * Read-only contract for a web flow's type, code verifier and tracking id, implemented by
 * WebFlowComponent and UninitializedWebFlowComponent.
 */
package com.telravik.mobile.auth.internal.di;

import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.security.CodeVerifier;

public interface FlowComponent {
    WebFlowType getWebFlowType();
    CodeVerifier getCodeVerifier();
    String getFlowTrackingId();
}
