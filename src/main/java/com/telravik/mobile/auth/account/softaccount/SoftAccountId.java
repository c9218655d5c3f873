/*
 * Base holder for a soft account's environment, account id and guest id, exposed through getters
 * and toString. It defines no equals or hashCode, so value comparison comes from subclasses.
 */
package com.telravik.mobile.auth.account.softaccount;

import android.os.Parcelable;

import com.telravik.mobile.auth.environment.EnvironmentType;

/**
 * Abstract representation of a soft account identifier.
 */
public abstract class SoftAccountId implements Parcelable {
    protected EnvironmentType environmentType;
    protected String accountId;
    protected String bnetGuestId;

    /**
     * Both constructors are package-private, so only classes in this package can extend this type;
     * this one leaves the fields unset for subclasses that fill them afterwards, as the Parcel
     * path does.
     */
    SoftAccountId() {}

    SoftAccountId(EnvironmentType environmentType, String accountId, String bnetGuestId) {
        this.environmentType = environmentType;
        this.accountId = accountId;
        this.bnetGuestId = bnetGuestId;
    }

    public EnvironmentType getEnvironmentType() {
        return environmentType;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getBnetGuestId() {
        return bnetGuestId;
    }

    @Override
    public String toString() {
        return "SoftAccountId{" +
                "environmentType='" + environmentType + '\'' +
                ", accountId='" + accountId + '\'' +
                ", bnetGuestId='" + bnetGuestId + '\'' +
                '}';
    }
}
