/*
 * Value object holding an EnvironmentType and two base URLs, one for login and one for account
 * creation. Instances come from the nested Builder, whose URL setters parse each string with
 * OkHttp's HttpUrl, reject unparsable input with IllegalArgumentException, and strip all path
 * segments. The Parcel constructor and newBuilder feed string forms back through those same
 * setters, so unparcelled objects and copies get identical parsing and stripping.
 */
package com.telravik.mobile.auth.environment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;

/**
 * Environment used by the SDK for Web/Login views and auth calls.
 *
 * <p>{@link Environment} is a simple value object that takes a {@link Builder} as a parameter. Its job is to validate
 * the provided URL and to separate any path information from the url itself.</p>
 *
 * <p>URLs provided are validated against {@link HttpUrl}. If the information provided cannot be parsed, the build process
 * will <i>throw</i> an {@link IllegalArgumentException}.</p>
 *
 */
public class Environment implements Parcelable {
    private EnvironmentType environmentType;
    private HttpUrl loginUrl;
    private HttpUrl accountCreationUrl;

    /**
     * Copies whatever the builder holds; build() requires no setter to have been called, so any
     * field left unset stays null.
     */
    private Environment(Builder builder) {
        this.environmentType = builder.environmentType;
        this.loginUrl = builder.loginUrl;
        this.accountCreationUrl = builder.accountCreationUrl;
    }

    /**
     * Reads in the order writeToParcel writes: type value, login URL, account creation URL. An
     * unknown type string becomes PROD through fromString.
     */
    private Environment(Parcel parcel) {
        this(new Environment.Builder().setEnvironmentType(EnvironmentType.fromString(parcel.readString()))
                                      .setLoginUrl(parcel.readString())
                                      .setAccountCreationUrl(parcel.readString()));
    }

    /**
     * Returns a fresh Builder preloaded with this environment's values, so a caller can change one
     * field and build a new instance without altering this one.
     */
    public Builder newBuilder() {
        return new Builder().setEnvironmentType(this.environmentType)
                            .setLoginUrl(this.loginUrl.toString())
                            .setAccountCreationUrl(this.accountCreationUrl.toString());
    }


    public HttpUrl getLoginUrl() {
        return this.loginUrl;
    }

    public HttpUrl getAccountCreationUrl() {
        return this.accountCreationUrl;
    }

    public String getLoginUrlString() {
        return this.loginUrl.toString();
    }

    public String getAccountCreationUrlString() {
        return this.accountCreationUrl.toString();
    }

    public EnvironmentType getEnvironmentType() {
        return environmentType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Environment secondEnvironment = (Environment) obj;

        // Enum constants are singletons, so == is enough for the type, while the URLs compare
        // through HttpUrl.equals.
        return (this.environmentType == secondEnvironment.environmentType &&
            this.loginUrl.equals(secondEnvironment.loginUrl) &&
            this.accountCreationUrl.equals(secondEnvironment.accountCreationUrl));
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.environmentType, this.loginUrl, this.accountCreationUrl);
    }

    @Override
    public String toString() {
        return "Environment{" +
                "environmentType=" + environmentType +
                ", loginUrl=" + loginUrl +
                ", accountCreationUrl=" + accountCreationUrl +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
       dest.writeString(this.environmentType.getValue());
       dest.writeString(this.loginUrl.toString());
       dest.writeString(this.accountCreationUrl.toString());
    }

    public static final Creator<Environment> CREATOR = new Creator<Environment>() {
        @Override
        public Environment createFromParcel(Parcel in) {
            return new Environment(in);
        }

        @Override
        public Environment[] newArray(int size) {
            return new Environment[size];
        }
    };

    public static class Builder {
        private EnvironmentType environmentType;
        private HttpUrl loginUrl;
        private HttpUrl accountCreationUrl;

        public Builder setEnvironmentType(EnvironmentType environmentType) {
            this.environmentType = environmentType;
            return this;
        }

        public Builder setLoginUrl(String loginUrlString) {
            this.loginUrl = this.validateUrl(loginUrlString);
            return this;
        }

        public Builder setAccountCreationUrl(String accountCreationUrlString) {
            this.accountCreationUrl = this.validateUrl(accountCreationUrlString);
            return this;
        }

        public Environment build() {
            return new Environment(this);
        }

        private HttpUrl validateUrl(String urlString) throws IllegalArgumentException {
            // HttpUrl.parse returns null rather than throwing for input it cannot parse, such as a
            // string without an http or https scheme, and that null becomes the exception below.
            HttpUrl url = HttpUrl.parse(urlString);

            if (url == null) {
                throw new IllegalArgumentException("Unable to parse URL: " + urlString);
            }

            // Are there path segments? If so, remove them
            if (url.pathSize() > 0) {
                url = this.removePathSegments(url);
            }

            return url;
        }

        /**
         * Example: a URL whose path is /a/b keeps its scheme, host and port but comes back with
         * the root path, while its query and fragment are left as they were.
         */
        private HttpUrl removePathSegments(HttpUrl httpUrl) {
            List<String> segments = httpUrl.pathSegments();
            HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
            // Walks from the last index down to the first, because removing from the end keeps the
            // remaining indices valid; for segments a and b, index 1 goes first, then index 0.
            for (int index = segments.size(); index > 0; index--) {
                httpUrlBuilder = httpUrlBuilder.removePathSegment(index - 1);
            }

            return httpUrlBuilder.build();
        }
    }
}
