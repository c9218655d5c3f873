package com.telravik.mobile.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.telravik.mobile.auth.environment.Environment;
import com.telravik.mobile.auth.error.IllegalConfigException;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.Validate;

import java.util.Objects;

/**
 * Mobile authentication SDK config.
 */
public class MobileAuthConfig implements Parcelable
{
    public static final String TAG = MobileAuthConfig.class.getSimpleName();

    private String appId;
    private Environment environment;
    private String customUrlScheme;
    private boolean loggingEnabled;
    private String buildId;

    /**
     * Constructor.
     *
     * @param builder Builder settings for this config object.
     */
    private MobileAuthConfig(Builder builder)
    {
        appId = builder.appId;
        environment = builder.environment;
        customUrlScheme = builder.customUrlScheme;
        loggingEnabled = builder.loggingEnabled;
        buildId = builder.buildId;

        // Every config built through the Builder logs its full toString at debug level. Configs
        // restored from a Parcel skip this log line.
        Logger.debug(TAG, toString());
    }

    /**
     * Read order must mirror writeToParcel exactly: scheme, appId, environment, logging flag,
     * buildId. Reordering either side silently swaps appId and customUrlScheme. This path bypasses
     * the builder's validation.
     */
    public MobileAuthConfig(Parcel in)
    {
        customUrlScheme = in.readString();
        appId = in.readString();
        environment = in.readParcelable(Environment.class.getClassLoader());
        // The flag travels as an int, and only 1 maps back to true, matching the 1/0 written in
        // writeToParcel.
        loggingEnabled = in.readInt() == 1;
        buildId = in.readString();
    }

    public Environment getEnvironment()
    {
        return environment;
    }

    public String getAppId()
    {
        return appId;
    }

    public String getCustomUrlScheme()
    {
        return customUrlScheme;
    }

    public boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }

    public String getBuildId()
    {
        return buildId;
    }

    /**
     * Allows easy access from existing SDK config for new builder instances to be built/updated manually.
     *
     * @return The original builder config to rebuild.
     */
    public Builder newBuilder()
    {
        // Copies every field including buildId. Changing a value and calling build() revalidates
        // and yields a new config, while this one stays as it was.
        return new Builder().setAppId(appId)
                            .setEnvironment(environment)
                            .setCustomUrlScheme(customUrlScheme)
                            .setLoggingEnabled(loggingEnabled)
                            .setBuildId(buildId);
    }

    /**
     * Builder for authentication SDK config.
     */
    public static class Builder
    {
        private String appId;
        private Environment environment;
        private String customUrlScheme;
        private boolean loggingEnabled;
        private String buildId;

        /**
         * Set the app id.
         *
         * @param appId Unique app id per application.
         * @return This builder.
         */
        public Builder setAppId(String appId)
        {
            this.appId = appId;

            return this;
        }

        /**
         * Set the backend environment to use.
         *
         * @param environment Backend environment to use.
         * @return This builder.
         */
        public Builder setEnvironment(Environment environment)
        {
            this.environment = environment;

            return this;
        }

        /**
         * Set the custom URL scheme of the app.
         *
         * @param customUrlScheme Custom URL scheme.
         * @return This builder.
         */
        public Builder setCustomUrlScheme(String customUrlScheme)
        {
            this.customUrlScheme = customUrlScheme;

            return this;
        }

        /**
         * Set whether logging should happen or not.
         *
         * @param loggingEnabled True to enable logging or false to disable it.
         * @return This builder.
         */
        public Builder setLoggingEnabled(boolean loggingEnabled)
        {
            this.loggingEnabled = loggingEnabled;

            return this;
        }

        public Builder setBuildId(String buildId)
        {
            this.buildId = buildId;

            return this;
        }

        /**
         * Build the authentication SDK config object.
         *
         * @return A usable authentication SDK config object.
         */
        public MobileAuthConfig build()
        {
            // Validation failures are caught as IllegalStateException and rethrown wrapped in
            // IllegalConfigException. buildId and loggingEnabled are never checked, so buildId may
            // be null.
            try
            {
                Validate.notNullOrEmpty(appId, "appId");
                Validate.notNullOrEmpty(customUrlScheme, "customUrlScheme");
                // The checks run in this order, so the reported error names appId first, then
                // customUrlScheme, then environment.
                validateEnvironment(environment);
            }
            catch (IllegalStateException e)
            {
                throw new IllegalConfigException(e);
            }

            return new MobileAuthConfig(this);
        }

        /**
         * Validate the {@link Environment} object.
         *
         * @param environment Environment object to validate
         */
        private void validateEnvironment(
                Environment environment
        )
        {
            Validate.notNull(environment, "environment");
            // A non-null Environment whose type is null is rejected as well.
            Validate.notNull(environment.getEnvironmentType(), "environmentType");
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
        MobileAuthConfig that = (MobileAuthConfig) o;
        // appId, environment and customUrlScheme are compared directly because build() rejects
        // null for them. buildId is optional, so it goes through Objects.equals.
        return loggingEnabled == that.loggingEnabled &&
                appId.equals(that.appId) &&
                environment.equals(that.environment) &&
                customUrlScheme.equals(that.customUrlScheme) &&
                Objects.equals(buildId, that.buildId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(appId, environment, customUrlScheme, loggingEnabled, buildId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "MobileAuthConfig{" +
                "appId='" + appId + '\'' +
                ", environment=" + environment +
                ", customUrlScheme='" + customUrlScheme + '\'' +
                ", loggingEnabled=" + loggingEnabled +
                ", buildId='" + buildId + '\'' +
                '}';
    }

    public static final Creator<MobileAuthConfig> CREATOR = new Creator<MobileAuthConfig>()
    {
        @Override
        public MobileAuthConfig createFromParcel(Parcel in)
        {
            return new MobileAuthConfig(in);
        }

        @Override
        public MobileAuthConfig[] newArray(int size)
        {
            return new MobileAuthConfig[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * This write order is the contract for MobileAuthConfig(Parcel), so any added field goes at
     * the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(customUrlScheme);
        dest.writeString(appId);
        dest.writeParcelable(environment, flags);
        dest.writeInt(loggingEnabled ? 1 : 0);
        dest.writeString(buildId);
    }
}
