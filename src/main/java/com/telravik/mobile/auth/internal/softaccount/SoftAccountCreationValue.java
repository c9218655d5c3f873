/*
 * Gson model of the soft account creation response, with the account identifiers nested in
 * SoftAccountIds. Each field carries @Expose, so it is still read by a Gson built to skip fields
 * without that annotation.
 */
package com.telravik.mobile.auth.internal.softaccount;

import com.telravik.mobile.auth.internal.utils.ToStringUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Class to hold the soft account creation value
 *
 */
public class SoftAccountCreationValue {
    //success value - parsed as a boolean
    @SerializedName("success")
    @Expose
    String success;

    //account identifiers
    @SerializedName("account")
    @Expose
    SoftAccountIds softAccountIds;

    /**
     * Boolean.parseBoolean is true only for "true" in any case; null, "1" or "yes" give false.
     */
    public boolean isSuccessful () { return Boolean.parseBoolean(success); }

    public SoftAccountIds getSoftAccountIds() {
        return softAccountIds;
    }

    @Override
    public String toString() {
        return "SoftAccountCreationValue {" +
                "success='" + success + '\'' +
                ", softAccountIds=" + softAccountIds +
                '}';
    }

    public static class SoftAccountIds {

        @SerializedName("accountId")
        @Expose
        String accountId;

        /**
         * The JSON key "uniqueId" is stored in bnetGuestId.
         */
        @SerializedName("uniqueId")
        @Expose
        String bnetGuestId;

        @SerializedName("authToken")
        @Expose
        String authToken;

        public String getAccountId() {
            return accountId;
        }

        public String getBnetGuestId() {
            return bnetGuestId;
        }

        public String getAuthToken() {
            return authToken;
        }

        @Override
        public String toString() {
            // The class name and the field texts are passed separately, with the guest id and auth
            // token in the third argument.
            return ToStringUtils.convertSensitiveObjectToString(
                    "SoftAccountIds",
                    "accountId='" + accountId + '\'',
                    ", bnetGuestId='" + bnetGuestId + '\'' + ", authToken='" + authToken + '\''
            );
        }
    }
}
