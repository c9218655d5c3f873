package com.telravik.mobile.auth.error;

/**
 * One element of the JSON list that a 400 reply to a battle tag change carries: which rule the
 * new tag broke, and why.
 */
public class BattleTagChangeError {
    private String code;
    private String message;

    @Override
    public String toString() {
        return "BattleTagChangeError{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
