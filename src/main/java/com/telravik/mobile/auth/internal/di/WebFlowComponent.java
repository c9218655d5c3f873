/*
 * Holds the flow type, code verifier and tracking id for one web flow. The values are filled in
 * through the nested Builder and read back through the FlowComponent getters.
 */
package com.telravik.mobile.auth.internal.di;

import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.security.CodeVerifier;

public class WebFlowComponent implements FlowComponent {

    private WebFlowType webFlowType;
    private CodeVerifier codeVerifier;
    private String flowTrackingId;

    /**
     * Copies the builder's fields once, so changing the builder afterwards does not alter a
     * component that was already built.
     */
    public WebFlowComponent(Builder builder) {
        this.webFlowType = builder.webFlowType;
        this.codeVerifier = builder.codeVerifier;
        this.flowTrackingId = builder.flowTrackingId;
    }

    @Override
    public WebFlowType getWebFlowType() { return webFlowType; }

    @Override
    public CodeVerifier getCodeVerifier() { return codeVerifier; }

    @Override
    public String getFlowTrackingId() { return flowTrackingId; }

    /**
     * The tracking id is shown in single quotes, and the verifier is printed through its own
     * toString.
     */
    @Override
    public String toString() { return "WebFlowComponent{" +
        "webFlowType=" + webFlowType +
        ", codeVerifier=" + codeVerifier +
        ", flowTrackingId='" + flowTrackingId + '\'' +
        '}'; }

    public static class Builder {
        private WebFlowType webFlowType;
        private CodeVerifier codeVerifier;
        private String flowTrackingId;

        public Builder setWebFlowType(WebFlowType value) {
            webFlowType = value;
            return this;
        }

        public Builder setCodeVerifier(CodeVerifier value) {
            codeVerifier = value;
            return this;
        }

        public Builder setFlowTrackingId(String value) {
            flowTrackingId = value;
            return this;
        }

        /**
         * No checks run here: any setter that was never called leaves its field null. Each build
         * call returns a new component holding the builder's current values.
         */
        public WebFlowComponent build() {
            return new WebFlowComponent(this);
        }
    }
}
