package com.telravik.mobile.auth.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.telravik.mobile.auth.account.softaccount.GuestSoftAccountId;
import com.telravik.mobile.auth.account.softaccount.SoftAccountId;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.internal.constants.AuthConstants;
import com.telravik.mobile.auth.internal.utils.ToStringUtils;

import java.util.Objects;

/**
 * Authenticated user account model built for Blizzard accounts.
 */
public class BlzAccount implements Account, Parcelable
{
    private String displayName;
    private String accountName;
    private String accountId;
    private String authToken;
    private String regionId;
    private EnvironmentType environmentType;
    private String version;
    private String schemaVersion;
    private String battleTag;
    private String bnetGuestId;
    private boolean isGuestIdInvalid;

    /**
     * Copies builder state with no validation, so any field may be null. environmentType is still
     * expected non-null, since toString and writeToParcel call getValue on it.
     */
    private BlzAccount(Builder builder)
    {
        displayName = builder.displayName;
        accountName = builder.accountName;
        accountId = builder.accountId;
        authToken = builder.authToken;
        regionId = builder.regionId;
        environmentType = builder.environmentType;
        version = builder.version;
        schemaVersion = builder.schemaVersion;
        battleTag = builder.battleTag;
        bnetGuestId = builder.bnetGuestId;
        isGuestIdInvalid = builder.isGuestIdInvalid;
    }

    /**
     * Read order must mirror writeToParcel field for field. A mismatch shifts strings into the
     * wrong fields, for example authToken landing in regionId.
     */
    protected BlzAccount(Parcel in)
    {
        displayName = in.readString();
        accountName = in.readString();
        accountId = in.readString();
        authToken = in.readString();
        regionId = in.readString();
        // The environment round-trips as its string value, so fromString must accept every value
        // that getValue produces.
        environmentType = EnvironmentType.fromString(in.readString());
        version = in.readString();
        schemaVersion = in.readString();
        battleTag = in.readString();
        bnetGuestId = in.readString();
        isGuestIdInvalid = in.readInt() == 1;
    }

    /**
     * Assigns every argument as given. Unlike the Builder, schemaVersion gets no default of "1"
     * here, so a null argument stays null.
     */
    public BlzAccount(
            String displayName,
            String accountName,
            String accountId,
            String authToken,
            String regionId,
            EnvironmentType environmentType,
            String version,
            String schemaVersion,
            String battleTag,
            String bnetGuestId,
            boolean isGuestIdInvalid
    )
    {
        this.displayName = displayName;
        this.accountName = accountName;
        this.accountId = accountId;
        this.authToken = authToken;
        this.regionId = regionId;
        this.environmentType = environmentType;
        this.version = version;
        this.schemaVersion = schemaVersion;
        this.battleTag = battleTag;
        this.bnetGuestId = bnetGuestId;
        this.isGuestIdInvalid = isGuestIdInvalid;
    }

    /**
     * Return the account name supplied at the time of creation.
     * <p>
     * This may not be present for all accounts.
     *
     * @return The account name supplied at the time of creation.
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Set the display name of the account.
     *
     * @param displayName New display name.
     */
    public void setDisplayName(String displayName)
    {
        // Setters mutate in place, and equals/hashCode cover every field. Changing a field after
        // the account is stored as a HashMap key or in a HashSet makes it unreachable there.
        this.displayName = displayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAccountName()
    {
        return accountName;
    }

    /**
     * Set the account name.
     *
     * @param accountName New account name.
     */
    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAccountId()
    {
        return accountId;
    }

    /**
     * Set account ID.
     *
     * @param accountId New account ID.
     */
    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    /**
     * Get the auth token.
     *
     * @return Auth token.
     */
    public String getAuthToken()
    {
        return authToken;
    }

    /**
     * Set a new auth token.
     *
     * @param authToken New auth token.
     */
    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRegionId()
    {
        return regionId;
    }

    /**
     * Set the region ID.
     *
     * @param regionId Region ID to set.
     */
    public void setRegionId(String regionId)
    {
        this.regionId = regionId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnvironmentType getEnvironmentType()
    {
        return environmentType;
    }

    /**
     * Get the account version.
     *
     * @return The account version.
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Update the version name of the account.
     *
     * @param version New account version.
     */
    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * Get the schema version of the account.
     *
     * @return Schema version of the account.
     */
    public String getSchemaVersion()
    {
        return schemaVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBattleTag()
    {
        return battleTag;
    }

    /**
     * Set a battle tag on the account.
     *
     * @param battleTag New battle tag string.
     */
    public void setBattleTag(String battleTag)
    {
        this.battleTag = battleTag;
    }

    /**
     * Get the Soft Account ID for the account.
     *
     * @return The Soft Account ID, null if no Soft Account is attached.
     */
    public SoftAccountId getSoftAccountId()
    {
        // Returns a new object on each call, built from accountId, the guest id and
        // environmentType. Only a null bnetGuestId yields null; isGuestIdInvalid is not consulted,
        // unlike isSoftAccount.
        return bnetGuestId == null
               ? null
               : new GuestSoftAccountId(accountId, bnetGuestId, environmentType);
    }

    /**
     * Get the bnet guest ID.
     *
     * @return The bnet guest ID, null if no Soft Account is attached.
     */
    public String getBnetGuestId()
    {
        return bnetGuestId;
    }

    /**
     * Get the value indicating if the bnet guest ID is valid or not.
     *
     * @return <code>boolean</code> <strong>true</strong> if the bnet guest ID is invalid else
     * <strong>false</strong>
     */
    public boolean getIsGuestIdInvalid()
    {
        return isGuestIdInvalid;
    }

    /**
     * Determine if this is a soft account.
     *
     * @return true if is soft account.
     */
    public boolean isSoftAccount()
    {
        // Both conditions must hold. For example, guest id "g" with isGuestIdInvalid true gives
        // false here, while getSoftAccountId still returns an id.
        return !isGuestIdInvalid && bnetGuestId != null;
    }

    /**
     * Allows easy access from existing account for new builder instance to be built/updated manually.
     *
     * @return builder The original builder to be rebuilt.
     */
    public Builder newBuilder()
    {
        // Copies all eleven fields, including schemaVersion, so the Builder's default of "1" is
        // overwritten by this account's value, even a null one.
        return new Builder().setDisplayName(displayName)
                            .setAccountName(accountName)
                            .setAccountId(accountId)
                            .setAuthToken(authToken)
                            .setRegionId(regionId)
                            .setEnvironmentType(environmentType)
                            .setVersion(version)
                            .setSchemaVersion(schemaVersion)
                            .setBattleTag(battleTag)
                            .setBnetGuestId(bnetGuestId)
                            .setIsGuestIdInvalid(isGuestIdInvalid);
    }

    /**
     * Account builder model based on Blizzard account structure.
     */
    public static class Builder
    {
        private String displayName;
        private String accountName;
        private String accountId;
        private String authToken;
        private String regionId;
        private EnvironmentType environmentType;
        private String version;
        /**
         * This default applies only to accounts built through the Builder without
         * setSchemaVersion. The public constructor and the Parcel path take whatever they are
         * given.
         */
        private String schemaVersion = AuthConstants.CURRENT_ACCOUNT_SCHEMA_VERSION;
        private String battleTag;
        private String bnetGuestId;
        private boolean isGuestIdInvalid;

        /**
         * Set the account name supplied at the time of creation.
         * <p>
         * This may not be present for all accounts.
         *
         * @param displayName Account name supplied at the time of creation.
         * @return This builder.
         */
        public Builder setDisplayName(String displayName)
        {
            this.displayName = displayName;
            return this;
        }

        /**
         * Set the account name.
         *
         * @param accountName Account name.
         * @return This builder.
         */
        public Builder setAccountName(String accountName)
        {
            this.accountName = accountName;
            return this;
        }

        /**
         * Set the account ID.
         *
         * @param accountId Account ID.
         * @return This builder.
         */
        public Builder setAccountId(String accountId)
        {
            this.accountId = accountId;
            return this;
        }

        /**
         * Set the auth token string.
         *
         * @param authToken Auth token string.
         * @return This builder.
         */
        public Builder setAuthToken(String authToken)
        {
            this.authToken = authToken;
            return this;
        }

        /**
         * Set the region ID string.
         *
         * @param regionId Region ID string.
         * @return This builder.
         */
        public Builder setRegionId(String regionId)
        {
            this.regionId = regionId;
            return this;
        }

        /**
         * Set the environment type for which account to be created for.
         *
         * @param environmentType Environment type to create account for.
         * @return This builder.
         */
        public Builder setEnvironmentType(EnvironmentType environmentType)
        {
            this.environmentType = environmentType;
            return this;
        }

        /**
         * Set the version name of the account structure.
         *
         * @param version Version name for the account structure.
         * @return This builder.
         */
        public Builder setVersion(String version)
        {
            this.version = version;
            return this;
        }

        /**
         * Set the schema version of the account.
         *
         * @param schemaVersion Schema version of the account.
         * @return This builder.
         */
        public Builder setSchemaVersion(String schemaVersion)
        {
            this.schemaVersion = schemaVersion;
            return this;
        }

        /**
         * Set the battle tag associated with the account.
         *
         * @param battleTag Battle tag associated with the account.
         * @return This builder.
         */
        public Builder setBattleTag(String battleTag)
        {
            this.battleTag = battleTag;
            return this;
        }

        /**
         * Set the Bnetguest ID.
         *
         * @param bnetGuestId Bnetguest id.
         * @return This builder.
         */
        public Builder setBnetGuestId(String bnetGuestId)
        {
            this.bnetGuestId = bnetGuestId;
            return this;
        }

        /**
         * Set the value indicating if the bnet guest id is valid or not.
         *
         * @param isGuestIdInvalid the boolean flag.
         * @return This builder.
         */
        public Builder setIsGuestIdInvalid(boolean isGuestIdInvalid)
        {
            this.isGuestIdInvalid = isGuestIdInvalid;
            return this;
        }

        /**
         * No field is required, so an empty builder produces an account with every field null
         * except schemaVersion "1".
         */
        public BlzAccount build()
        {
            return new BlzAccount(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        BlzAccount that = (BlzAccount) o;
        // authToken and isGuestIdInvalid take part too. The same account after a token refresh is
        // therefore not equal to its earlier copy.
        return Objects.equals(displayName, that.displayName) &&
                Objects.equals(accountName, that.accountName) &&
                Objects.equals(accountId, that.accountId) &&
                Objects.equals(authToken, that.authToken) &&
                Objects.equals(regionId, that.regionId) &&
                Objects.equals(environmentType, that.environmentType) &&
                Objects.equals(version, that.version) &&
                Objects.equals(schemaVersion, that.schemaVersion) &&
                Objects.equals(battleTag, that.battleTag) &&
                Objects.equals(bnetGuestId, that.bnetGuestId) &&
                isGuestIdInvalid == that.isGuestIdInvalid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Must hash exactly the fields equals compares. Adding a field to one without the other
        // breaks hash-based collections.
        return Objects.hash(displayName,
                            accountName,
                            accountId,
                            authToken,
                            regionId,
                            environmentType,
                            version,
                            schemaVersion,
                            battleTag,
                            bnetGuestId,
                            isGuestIdInvalid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // authToken goes in the separate sensitive argument while everything else goes in the
        // plain part. The soft account id is built fresh for the text, and a null environmentType
        // throws here.
        return ToStringUtils.convertSensitiveObjectToString("BlzAccount",
                                                            " displayName=" + getDisplayName() +
                                                                    " accountName=" + getAccountName() +
                                                                    " accountId=" + getAccountId() +
                                                                    " regionId=" + getRegionId() +
                                                                    " environmentType=" +
                                                                    getEnvironmentType().getValue() +
                                                                    " version=" + getVersion() +
                                                                    " schemaVersion=" + getSchemaVersion() +
                                                                    " battleTag=" + getBattleTag() +
                                                                    " softAccountId=" + getSoftAccountId() +
                                                                    " isGuestIdInvalid=" + isGuestIdInvalid,
                                                            " authToken=" + getAuthToken());
    }

    public static final Creator<BlzAccount> CREATOR = new Creator<BlzAccount>()
    {
        @Override
        public BlzAccount createFromParcel(Parcel in)
        {
            return new BlzAccount(in);
        }

        @Override
        public BlzAccount[] newArray(int size)
        {
            return new BlzAccount[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * This write order is the contract for BlzAccount(Parcel). A new field has to be added at the
     * same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(displayName);
        dest.writeString(accountName);
        dest.writeString(accountId);
        dest.writeString(authToken);
        dest.writeString(regionId);
        // Written as its string value and restored with EnvironmentType.fromString. A null
        // environmentType throws before anything after it is written.
        dest.writeString(environmentType.getValue());
        dest.writeString(version);
        dest.writeString(schemaVersion);
        dest.writeString(battleTag);
        dest.writeString(bnetGuestId);
        // The boolean travels as an int, 1 for true and 0 for false, matching the == 1 check on
        // read.
        dest.writeInt(isGuestIdInvalid ? 1 : 0);
    }
}
