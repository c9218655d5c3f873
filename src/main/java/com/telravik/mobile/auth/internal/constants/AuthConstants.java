/*
 * Constant holder for the auth SDK: storage and bundle keys, header and query parameter names, URL
 * path segments, timeouts and request and result codes, grouped in nested classes by where they
 * are used. Nothing here has behavior. Every class has a private constructor, so none can be
 * instantiated from outside. Other code reads the values through static imports or qualified
 * names, as ConfigComponent does with Http.DEFAULT_TIMEOUT and UninitializedWebFlowComponent does
 * with EMPTY_STRING. Values that reach stored data or the wire have to keep their exact text,
 * since changing one changes the key or parameter it names.
 */
package com.telravik.mobile.auth.internal.constants;

public class AuthConstants {

    private AuthConstants(){}

    /**
     * UninitializedWebFlowComponent returns this for both its nonce and its flow tracking id.
     */
    public static final String EMPTY_STRING = "";
    public static final String PLATFORM_ID = "And";
    /**
     * Name of the SharedPreferences file. It uses the same package-style prefix that the Key,
     * Extra and Pref strings below carry.
     */
    public static final String SHARED_PREF_NAME = "com.telravik.mobile.auth.prefs";

    /**
     * The release account type is the same text as that package prefix, while the default account
     * type is a separate fixed literal.
     */
    public static final String BLIZZARD_RELEASE_ACCOUNT_TYPE = "com.telravik.mobile.auth";
    /**
     * Written as 32 colon-separated uppercase hex bytes, which is the 256-bit length of a SHA-256
     * digest. A fingerprint compared with it as a string has to use the same separators and letter
     * case.
     */
    public static final String BLIZZARD_RELEASE_SHA_256 =
            "F7:83:85:9E:ED:6E:4A:40:A4:EB:D0:20:57:8D:36:E0:0A:62:CF:9C:F2:7D:A3:95:F7:7D:1D:73:A6:A9:A4:1F";

    public static final String DEFAULT_BLIZZARD_ACCOUNT_TYPE = "DEFAULT_VALUE";

    public static final String ACCOUNT_TYPE_METADATA_KEY = "masdk_account_type";

    // Current schema version of stored accounts
    public static final String CURRENT_ACCOUNT_SCHEMA_VERSION = "1";

    /**
     * Extra and Key names are fully qualified with the package prefix, which keeps them distinct
     * from entries other code places in the same bundle.
     */
    public static class Extra {
        private Extra(){}

        public static final String BLZ_ACCOUNT = "com.telravik.mobile.auth.EXTRA_BLZ_ACCOUNT";
        public static final String BLZ_MOBILE_AUTH_ERROR = "com.telravik.mobile.auth.EXTRA_BLZ_MOBILE_AUTH_ERROR";
    }

    public static class Key {
        private Key(){}

        public static final String ACCOUNT_ID = "com.telravik.mobile.auth.KEY_ACCOUNT_ID";
        public static final String AUTH_TOKEN = "com.telravik.mobile.auth.KEY_AUTH_TOKEN";
        public static final String BATTLE_TAG = "com.telravik.mobile.auth.KEY_BATTLE_TAG";
        public static final String LAST_LOGIN_TIME = "com.telravik.mobile.auth.KEY_LAST_LOGIN_TIME";

        public static final String LAST_USED_TIME = "com.telravik.mobile.auth.KEY_LAST_USED_TIME";

        public static final String REGION_ID = "com.telravik.mobile.auth.KEY_REGION_CODE";
        public static final String BNET_GUEST_ID = "com.telravik.mobile.auth.KEY_BNET_GUEST_ID";
        public static final String IS_BNET_GUEST_ID_INVALID = "com.telravik.mobile.auth.KEY_IS_BNET_GUEST_ID_INVALID";
        /**
         * VERSION and ACCOUNT_SCHEMA_VERSION are separate keys with different strings. The schema
         * key is the one whose name matches CURRENT_ACCOUNT_SCHEMA_VERSION.
         */
        public static final String VERSION = "com.telravik.mobile.auth.KEY_VERSION";
        public static final String ENVIRONMENT_TYPE= "com.telravik.mobile.auth.ENVIRONMENT_TYPE";

        public static final String BNET_ACCOUNT_NAME = "com.telravik.mobile.auth.BNET_ACCOUNT_NAME";
        public static final String BNET_DISPLAY_NAME = "com.telravik.mobile.auth.BNET_DISPLAY_NAME";

        public static final String ACCOUNT_SCHEMA_VERSION = "com.telravik.mobile.auth.KEY_ACCOUNT_SCHEMA_VERSION";
    }

    public static class Error {
        private Error() {}

        /**
         * These are human-readable message texts, not lookup keys.
         */
        public static final String RETROFIT_RESPONSE_BODY_NONE = "No response body";
        public static final String RETROFIT_RESPONSE_BODY_UNABLE_TO_PARSE = "Unable to parse response body";
    }

    public static class Pref {
        private Pref(){}

        @Deprecated public static final String PREF_AUTHENTICATED_ACCOUNT_ID =
                "com.telravik.mobile.auth.PREF_AUTHENTICATED_ACCOUNT_ID";

        public static final String SCHEMA_VERSION = "com.telravik.mobile.auth.PREF_SCHEMA_VERSION";
    }

    public static class Http {
        private Http(){}

        /**
         * 5 * 1000 = 5000. ConfigComponent passes this with TimeUnit.MILLISECONDS, which gives
         * 5-second connect, read and write timeouts.
         */
        public static final long DEFAULT_TIMEOUT = 5 * 1000;
        /**
         * Scheme and host parts for building URLs. The localhost value is a bare host name and
         * carries no port.
         */
        public static final String SCHEME_HTTPS = "https";
        public static final String HOST_LOCALHOST = "localhost";
        public static final String MEDIA_TYPE_APPLICATION_JSON = "application/json";

        /**
         * Relative path segments with no leading or trailing slash. Multi-part segments such as
         * creation/headless already contain their inner separators.
         */
        public static class Path {

            private Path() {}

            // web endpoints
            public static final String LOGIN                            = "login";
            public static final String CREATION                         = "creation";
            public static final String CREATION_HEADLESS                = "creation/headless";
            public static final String CREATION_API_BATTLETAG           = "creation/api/battletag";
            public static final String CREATION_COMPLETION              = "creation/completion";
            public static final String LOGIN_INFO                       = "login/info";
            public static final String LOGOUT                           = "logout";
            public static final String CREATION_MERGE                   = "creation/merge";
            public static final String LOGIN_SSO_GENERATE               = "login/sso/generate";
            public static final String LOGIN_CLIENT_REPORT              = "login/client-report";
        }

        /**
         * Header names are mixed with values used inside headers. The AUTHORIZATION_ constants
         * after AUTHORIZATION are values for that header, and the X_BNET_AUTHENTICATE_ELEMENT_
         * constant names an element within the x-bnet-authenticate header.
         */
        public static class Header {

            private Header() {}

            public static final String ACCEPT                                       = "Accept";
            public static final String ACCEPT_LANGUAGE                              = "Accept-Language";
            public static final String AUTHORIZATION                                = "Authorization";
            public static final String AUTHORIZATION_BNET_TOKEN_PREFIX              = "BnetToken";
            public static final String AUTHORIZATION_BEARER_BNET_GUEST              = "BNET_GUEST";
            public static final String CONTENT_TYPE                                 = "Content-Type";
            public static final String LOCATION                                     = "Location";
            public static final String X_BNET_AUTHENTICATE                           = "x-bnet-authenticate";
            public static final String X_BNET_AUTHENTICATE_ELEMENT_BATTLENET_TOKEN  = "BattlenetToken";

            // auth error header
            public static final String BATTLENET_TOKEN_ATTR_ERROR_CODE = "error-code";
            /**
             * The value includes the surrounding double-quote characters, so it equals only the
             * quoted form "ERROR_TOKEN" and not the bare word.
             */
            public static final String BATTLENET_TOKEN_ERROR_CODE_INVALID_TOKEN = "\"ERROR_TOKEN\"";
        }

        /**
         * Parameter names, with some values placed right after the parameter they belong to:
         * CLIENT_ENVIRONMENT_WEB_VIEW for client-environment, the CONTINUATION_TYPE_ values for
         * continuation-type, and the DEBUG_OPTION_ values for debug-option.
         */
        public static class QueryParam {

            private QueryParam() {}

            public static final String ACCOUNT_ID               = "accountId";
            public static final String ACCOUNT_TOKEN            = "account-token";
            public static final String APP                      = "app";
            public static final String BATTLE_TAG               = "battletag";
            public static final String BUILD_ID                 = "buildid";
            public static final String CA                       = "ca";
            public static final String CANCEL                   = "cancel";
            public static final String CLIENT_ENVIRONMENT       = "client-environment";
            public static final String CLIENT_ENVIRONMENT_WEB_VIEW = "WEB_VIEW";
            public static final String CONTINUATION_TYPE        = "continuation-type";
            public static final String CONTINUATION_TYPE_MERGE_SUMMARY_HANDOFF = "MERGE_SUMMARY_HANDOFF";
            public static final String CONTINUATION_TYPE_NATIVE_HANDOFF = "NATIVE_HANDOFF";
            public static final String DEBUG_OPTION             = "debug-option";
            /**
             * Each debug value is either name:code or a plain name. The init and rejection errors
             * share the same code after the colon.
             */
            public static final String DEBUG_OPTION_INIT_ERROR  = "merge-initialization-error:BLZBNTAMC20070500";
            public static final String DEBUG_OPTION_REJECTION_ERROR = "merge-rejection-error:BLZBNTAMC20070500";
            public static final String DEBUG_OPTION_SUCCESS     = "merge-success";
            public static final String DEVICE_ID                = "deviceId";
            public static final String EMBEDDED                 = "embedded";
            public static final String ERROR                    = "error";
            public static final String FLOW_TRACKING_ID         = "flowTrackingId";
            public static final String FLOW_TYPE                = "flow_type";
            public static final String GENERATE_AUTH_TOKEN      = "generateAuthToken";
            public static final String LOGOUT                   = "logout";
            public static final String OLD_ACCOUNT_ID           = "oldAccountId";
            public static final String PLATFORM                 = "platform";
            public static final String R                        = "r";
            public static final String REF                      = "ref";
            public static final String SDK_VERSION              = "sdkVersion";
            public static final String ST                       = "ST";
            public static final String STATUS                   = "status";
            public static final String STT                      = "STT";
            public static final String STT_ENC                  = "enc";
            public static final String CLIENT_VERSION           = "clientVersion";
            public static final String CODE_VERIFIER            = "code_verifier";

        }
    }

    public static class ResultCode {
        private ResultCode() {}

        // Error codes
        public static final int ERROR                           = 20004;
    }

    public static class RequestCode {
        private RequestCode() {}

        public static final int WEB_FLOW = 101;
    }
}
