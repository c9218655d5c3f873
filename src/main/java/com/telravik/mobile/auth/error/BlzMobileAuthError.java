/*
 * Carries an SDK error as a numeric code and a message copied from an ErrorCode, plus an optional
 * exception of type T as context. Instances are Serializable, can be written as JSON through the
 * SDK's shared Gson, and compare by value on all three fields.
 */
package com.telravik.mobile.auth.error;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;

import java.io.Serializable;
import java.util.Objects;

public class BlzMobileAuthError<T extends BlzMobileAuthException> implements Serializable {

    private int code;
    private String message;
    private T errorContext;

    /**
     * Copies code and message out of the enum, so the error keeps no reference to the ErrorCode
     * constant itself.
     */
    public BlzMobileAuthError(ErrorCode errorCode, T errorContext) {
        this.code = errorCode.getCode();
        this.message = errorCode.getMessage();
        this.errorContext = errorContext;
    }

    /**
     * Leaves errorContext null, and equals and hashCode still treat two such errors with the same
     * code and message as equal.
     */
    public BlzMobileAuthError(ErrorCode errorCode) {
        this.code = errorCode.getCode();
        this.message = errorCode.getMessage();
    }

    public int getCode() {
        return code;
    }

    /**
     * Changing the code here does not update the message, so the two may stop matching any single
     * ErrorCode.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public T getErrorContext() {
        return errorContext;
    }

    public String toJson() {
        return MobileAuth.getInstance().getSdkComponent().getGson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlzMobileAuthError<?> that = (BlzMobileAuthError<?>) o;
        return
                code == that.code &&
                message.equals(that.message) &&
                Objects.equals(errorContext, that.errorContext);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message, errorContext);
    }

    @Override
    public String toString() {
        return "BlzMobileAuthError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", errorContext=" + errorContext +
                '}';
    }
}
