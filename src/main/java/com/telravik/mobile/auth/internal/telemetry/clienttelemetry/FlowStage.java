/*
 * Lists the flow stages a telemetry report can carry, each with the lowercase string sent as
 * flow_stage.
 */
package com.telravik.mobile.auth.internal.telemetry.clienttelemetry;

public enum FlowStage {

    INIT("init"),
    INVALID("invalid"),
    COMPLETE("complete"),
    CANCEL("cancel"),
    SWITCH("switch");

    private String value;

    FlowStage(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
