/*
 * Guest form of SoftAccountId that adds value equality and Parcel support over the parent's three
 * fields. The public constructor hands values to the parent, while the private Parcel constructor
 * and writeToParcel move accountId, bnetGuestId and the environment's string value in one fixed
 * order, with CREATOR rebuilding instances from a Parcel.
 */
package com.telravik.mobile.auth.account.softaccount;

import android.os.Parcel;
import android.os.Parcelable;

import com.telravik.mobile.auth.environment.EnvironmentType;

import java.util.Objects;

/**
 * A class which contains all the information required to represent a softAccount
 */
public class GuestSoftAccountId extends SoftAccountId {

    /**
     * Creates a GuestSoftAccountId.
     *
     * @param accountId - The accountId from the SoftAccount
     * @param bnetGuestId - The guest bnet ID
     * @param environmentType - Which environment the accountId belongs to
     */
    public GuestSoftAccountId(String accountId, String bnetGuestId, EnvironmentType environmentType) {
        // The parent takes the environment first, so arguments are reordered here; accountId and
        // bnetGuestId are both strings, so swapping them would still compile.
        super(environmentType, accountId, bnetGuestId);
    }

    /**
     * Runs the parent's no-argument constructor, then fills the fields; reads must match the order
     * writeToParcel writes, because Parcel values are positional.
     */
    private GuestSoftAccountId(Parcel in) {
        this.accountId = in.readString();
        this.bnetGuestId = in.readString();
        // A null or unrecognized string becomes EnvironmentType.DEFAULT (PROD) through fromString
        // instead of failing.
        this.environmentType = EnvironmentType.fromString(in.readString());
    }

    public static final Creator<GuestSoftAccountId> CREATOR = new Creator<GuestSoftAccountId>() {
        @Override
        public GuestSoftAccountId createFromParcel(Parcel in) {
            return new GuestSoftAccountId(in);
        }

        @Override
        public GuestSoftAccountId[] newArray(int size) {
            return new GuestSoftAccountId[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // An exact class check, so an instance of another SoftAccountId subclass never equals this
        // one, even with identical fields.
        if (obj == null || getClass() != obj.getClass()) return false;

        // Perform comparisons within the parents fields
        SoftAccountId parentId = (SoftAccountId) obj;

        return (Objects.equals(environmentType, parentId.environmentType) &&
                Objects.equals(accountId, parentId.accountId) &&
                Objects.equals(bnetGuestId, parentId.bnetGuestId));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal ids give equal hashes, as
        // hash-based collections require.
        return Objects.hash(environmentType, accountId, bnetGuestId);
    }

    @Override
    public String toString() {
        return "GuestSoftAccountId{" +
                "environmentType='" + environmentType + '\'' +
                ", accountId='" + accountId + '\'' +
                ", bnetGuestId='" + bnetGuestId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.accountId);
        dest.writeString(this.bnetGuestId);
        dest.writeString(this.environmentType.getValue());
    }
}
