/*
 * Keeps the signed-in account, its guest ID and the guest ID's invalid flag, plus web-flow state
 * (nonce, tracking ID, flow type), in a private preferences file. Nearly every read or write goes
 * through getPrefs, which first runs runMigrations and then writes the current int schema version
 * back. A legacy account-ID key in the default preferences makes the stored version read as 0, and
 * that key is then moved into the private file. A stored version above the current one clears the
 * private file. Separately, an account stored without an environment type gets one derived from
 * its region ID, and its string account schema version is set to "1".
 */
package com.telravik.mobile.auth.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.constants.AuthConstants;
import com.telravik.mobile.auth.internal.di.FlowComponent;
import com.telravik.mobile.auth.internal.di.UninitializedWebFlowComponent;
import com.telravik.mobile.auth.internal.di.WebFlowComponent;
import com.telravik.mobile.auth.internal.error.SharedPrefSchemaMigrationFailedException;
import com.telravik.mobile.auth.internal.security.TassadarCodeVerifier;

import kotlin.text.Charsets;

/**
 * Helperclass to store/retrieve values from the SharedPreferences
 */
public class SharedPrefsUtils {

    /**
     * TAG to identify this class
     */
    private static final String TAG = SharedPrefsUtils.class.getSimpleName();

    /**
     * Keys for the web-flow state; saveFlowComponent writes all three, but clearFlowComponent
     * removes only the nonce and the tracking ID.
     */
    private static final String SHARED_PREF_NONCE           = "com.telravik.mobile.auth.NONCE";
    private static final String SHARED_PREF_WEB_FLOW_TYPE   = "com.telravik.mobile.auth.WEB_FLOW_TYPE";
    private static final String SHARED_PREF_FLOW_TRACKING_ID = "com.telravik.mobile.auth.FLOW_TRACKING_ID";

    /**
     * Returned by getSchemaVersionPref whenever the legacy key is still in the default
     * preferences, whatever int is stored; migrateSchema starts the 0 to 1 upgrade from it.
     */
    private static final int SHARED_PREF_SCHEMA_DEFAULT_VERSION = 0;

    /**
     * Any other stored schema version triggers migrateSchema on the next preference access.
     */
    private static final int SHARED_PREF_SCHEMA_CURRENT_VERSION = 1;


    private SharedPrefsUtils() {
    }

    /**
     * Removes the Bnet guest ID for a given account if it's present in the shared prefs
     *
     * @param context application/activity context
     * @param accountId account ID
     */
    public static synchronized void removeBnetGuestId(Context context, String accountId) {
        SharedPreferences sharedPrefs = getPrefs(context);
        String storedAccountId = sharedPrefs.getString("com.telravik.mobile.auth.KEY_ACCOUNT_ID", "");
        // A missing stored account ID reads as "", so an empty accountId matches when no account
        // exists, and a null accountId throws NullPointerException here.
        if (accountId.equals(storedAccountId)) {
            getEditor(context).remove("com.telravik.mobile.auth.KEY_BNET_GUEST_ID").apply();
        }
    }

    /**
     * Invalidates the Bnet guest ID if it's present in the shared prefs
     *
     * @param context application/activity context
     * @param bnetGuestId Bnet guest ID to invalidate
     */
    public static synchronized void invalidateBnetGuestId(Context context, String bnetGuestId) {
        SharedPreferences sharedPrefs = getPrefs(context);
        String storedGuestId = sharedPrefs.getString("com.telravik.mobile.auth.KEY_BNET_GUEST_ID", "");
        if (bnetGuestId.equals(storedGuestId)) {
            // In this class the flag is removed only by removeLocalAccount; storing a new account
            // or guest ID leaves it as it is.
            getEditor(context).putBoolean("com.telravik.mobile.auth.KEY_IS_BNET_GUEST_ID_INVALID", true).apply();
        }
    }

    /**
     * Invalidates the Bnet guest ID for a given account if it's present in the shared prefs
     *
     * @param context application/activity context
     * @param accountId account ID
     */
    public static synchronized void invalidateBnetGuestIdByAccountId(Context context, String accountId) {
        SharedPreferences sharedPrefs = getPrefs(context);
        String storedAccountId = sharedPrefs.getString("com.telravik.mobile.auth.KEY_ACCOUNT_ID", "");
        // Same flag as invalidateBnetGuestId, but matched on the stored account ID instead of the
        // guest ID.
        if (accountId.equals(storedAccountId)) {
            getEditor(context).putBoolean("com.telravik.mobile.auth.KEY_IS_BNET_GUEST_ID_INVALID", true).apply();
        }
    }

    /**
     * Read an already Authenticated {@link BlzAccount} from SharedPrefs.
     * Returns null if no account is stored.
     */
    public static BlzAccount getLocalAccount(Context context) {
        SharedPreferences sharedPrefs = getPrefs(context);

        // The account ID key alone decides whether an account exists; every other field falls back
        // to a default when its key is absent.
        if (!sharedPrefs.contains("com.telravik.mobile.auth.KEY_ACCOUNT_ID")) {
            return null;
        } else {
            // User has already Authenticated on this device
            String bnetDisplayName = sharedPrefs.getString("com.telravik.mobile.auth.BNET_DISPLAY_NAME", "");
            String bnetAccountName = sharedPrefs.getString("com.telravik.mobile.auth.BNET_ACCOUNT_NAME", "");
            String authToken = sharedPrefs.getString("com.telravik.mobile.auth.KEY_AUTH_TOKEN", "");
            String accountId = sharedPrefs.getString("com.telravik.mobile.auth.KEY_ACCOUNT_ID", "");
            String regionId = sharedPrefs.getString("com.telravik.mobile.auth.KEY_REGION_CODE", "");
            // Keeps fromRegionId and the builder from getting null when a stored value reads back
            // as null.
            regionId = regionId == null ? "" : regionId;

            EnvironmentType envType;
            String environmentType = sharedPrefs.getString("com.telravik.mobile.auth.ENVIRONMENT_TYPE", "");
            // For an account written without an environment type, the type is derived from the
            // region and written back together with account schema "1", so the next read takes the
            // else branch.
            if (TextUtils.isEmpty(environmentType)) {
                // Derive the EnvironmentType from the region
                Logger.verbose(TAG, "[getLocalAccount] Account missing EnvironmentType");
                SharedPreferences.Editor editor = sharedPrefs.edit();
                envType = upgradeAccountSchemaVersion1(editor, regionId);
            } else {
                envType = EnvironmentType.fromString(environmentType);
            }

            String version = sharedPrefs.getString("com.telravik.mobile.auth.KEY_VERSION", "");
            String battleTag = sharedPrefs.getString("com.telravik.mobile.auth.KEY_BATTLE_TAG", "");
            // Unlike the other fields, the guest ID defaults to null, so the built account has no
            // guest ID rather than an empty one.
            String bnetGuestId = sharedPrefs.getString("com.telravik.mobile.auth.KEY_BNET_GUEST_ID", null);
            // Read after any upgrade above; apply updates the in-memory values at once, so an
            // account whose environment was just derived reports "1" here.
            String accountSchemaVersion = sharedPrefs.getString("com.telravik.mobile.auth.KEY_ACCOUNT_SCHEMA_VERSION", "");
            boolean isBnetGuestIdInvalid = sharedPrefs.getBoolean("com.telravik.mobile.auth.KEY_IS_BNET_GUEST_ID_INVALID", false);
            return new BlzAccount.Builder()
                    .setDisplayName(bnetDisplayName)
                    .setAccountName(bnetAccountName)
                    .setAccountId(accountId)
                    .setAuthToken(authToken)
                    .setRegionId(regionId)
                    .setEnvironmentType(envType)
                    .setVersion(version)
                    .setSchemaVersion(accountSchemaVersion)
                    .setBattleTag(battleTag)
                    .setBnetGuestId(bnetGuestId)
                    .setIsGuestIdInvalid(isBnetGuestIdInvalid)
                    .build();
        }
    }


    /**
     * Insert a NEW {@link BlzAccount} to SharedPrefs.
     */
    public static synchronized void setLocalAccount(Context context, BlzAccount localAccount) {
        // Every field is written as given, so empty values replace stored ones; the guest-ID
        // invalid flag is not touched.
        SharedPreferences.Editor editor = getEditor(context);

        editor.putString("com.telravik.mobile.auth.BNET_DISPLAY_NAME",      localAccount.getDisplayName());
        editor.putString("com.telravik.mobile.auth.BNET_ACCOUNT_NAME",      localAccount.getAccountName());
        editor.putString("com.telravik.mobile.auth.KEY_AUTH_TOKEN",         localAccount.getAuthToken());

        editor.putString("com.telravik.mobile.auth.KEY_REGION_CODE",        localAccount.getRegionId());
        EnvironmentType envType = localAccount.getEnvironmentType();
        EnvironmentType nonNullEnvType;
        // upgradeAccountSchemaVersion1 applies this same editor early, which also commits the
        // names, token and region already put on it.
        if (envType == null) {
            // Derive the EnvironmentType from the region
            nonNullEnvType = upgradeAccountSchemaVersion1(editor, localAccount.getRegionId());
        } else {
            nonNullEnvType = envType;
        }
        editor.putString("com.telravik.mobile.auth.ENVIRONMENT_TYPE",       nonNullEnvType.getValue());

        editor.putString("com.telravik.mobile.auth.KEY_VERSION",            localAccount.getVersion());
        editor.putString("com.telravik.mobile.auth.KEY_ACCOUNT_ID",         localAccount.getAccountId());

        editor.putString("com.telravik.mobile.auth.KEY_BATTLE_TAG",         localAccount.getBattleTag());
        editor.putString("com.telravik.mobile.auth.KEY_BNET_GUEST_ID",      localAccount.getBnetGuestId());

        // Written as a string, separate from the int schema version stored under
        // PREF_SCHEMA_VERSION.
        editor.putString("com.telravik.mobile.auth.KEY_ACCOUNT_SCHEMA_VERSION", AuthConstants.CURRENT_ACCOUNT_SCHEMA_VERSION);

        editor.apply();
    }

    /**
     * Inserts or Updates a {@link BlzAccount} onto SharedPrefs.
     * Empty display name, account name, battle tag and guest ID keep their stored values.
     */
    public static synchronized void upsertLocalAccount(Context context, BlzAccount updatedAccount) {
        // Unlike setLocalAccount, this merges: the four optional fields are written only when
        // non-empty, and all others are always replaced.
        SharedPreferences.Editor editor = getEditor(context);

        String displayName = updatedAccount.getDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            editor.putString("com.telravik.mobile.auth.BNET_DISPLAY_NAME", displayName);
        }

        String accountName = updatedAccount.getAccountName();
        if (!TextUtils.isEmpty(accountName)) {
            editor.putString("com.telravik.mobile.auth.BNET_ACCOUNT_NAME", accountName);
        }

        // The token, region, version and account ID are written even when empty or null.
        editor.putString("com.telravik.mobile.auth.KEY_AUTH_TOKEN", updatedAccount.getAuthToken());

        editor.putString("com.telravik.mobile.auth.KEY_REGION_CODE", updatedAccount.getRegionId());
        EnvironmentType envType = updatedAccount.getEnvironmentType();
        EnvironmentType nonNullEnvType;
        if (envType == null) {
            // Derive the EnvironmentType from the region
            nonNullEnvType = upgradeAccountSchemaVersion1(editor, updatedAccount.getRegionId());
        } else {
            nonNullEnvType = envType;
        }
        editor.putString("com.telravik.mobile.auth.ENVIRONMENT_TYPE", nonNullEnvType.getValue());

        editor.putString("com.telravik.mobile.auth.KEY_VERSION",    updatedAccount.getVersion());
        editor.putString("com.telravik.mobile.auth.KEY_ACCOUNT_ID", updatedAccount.getAccountId());

        String battleTag = updatedAccount.getBattleTag();
        if (!TextUtils.isEmpty(battleTag)) {
            editor.putString("com.telravik.mobile.auth.KEY_BATTLE_TAG", battleTag);
        }

        String bnetGuestId = updatedAccount.getBnetGuestId();
        if (!TextUtils.isEmpty(bnetGuestId)) {
            editor.putString("com.telravik.mobile.auth.KEY_BNET_GUEST_ID", bnetGuestId);
        }

        editor.putString("com.telravik.mobile.auth.KEY_ACCOUNT_SCHEMA_VERSION", AuthConstants.CURRENT_ACCOUNT_SCHEMA_VERSION);

        editor.apply();
    }

    /**
     * Removes every account key, including the invalid flag, but keeps the flow state, the schema
     * version and the legacy account ID.
     */
    public static synchronized void removeLocalAccount(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove("com.telravik.mobile.auth.BNET_DISPLAY_NAME");
        editor.remove("com.telravik.mobile.auth.BNET_ACCOUNT_NAME");
        editor.remove("com.telravik.mobile.auth.KEY_AUTH_TOKEN");

        editor.remove("com.telravik.mobile.auth.KEY_REGION_CODE");
        editor.remove("com.telravik.mobile.auth.ENVIRONMENT_TYPE");

        editor.remove("com.telravik.mobile.auth.KEY_VERSION");
        editor.remove("com.telravik.mobile.auth.KEY_ACCOUNT_SCHEMA_VERSION");
        editor.remove("com.telravik.mobile.auth.KEY_ACCOUNT_ID");

        editor.remove("com.telravik.mobile.auth.KEY_BATTLE_TAG");
        editor.remove("com.telravik.mobile.auth.KEY_BNET_GUEST_ID");
        editor.remove("com.telravik.mobile.auth.KEY_IS_BNET_GUEST_ID_INVALID");

        editor.apply();
    }


    public static String getDeprecatedLocalAccountId(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Because getPrefs migrates first, a legacy value still in the default preferences is
        // moved into the private file before this read; the result is null if the value is in
        // neither file.
        return prefs.getString("com.telravik.mobile.auth.PREF_AUTHENTICATED_ACCOUNT_ID", null);
    }

    /**
     * Removes the authenticated user's account ID
     */
    public static synchronized void removeDeprecatedLocalAccountId(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove("com.telravik.mobile.auth.PREF_AUTHENTICATED_ACCOUNT_ID").apply();
    }


    /**
     * Saves the Nonce to SharedPrefs as ISO-8859-1 Decoded String
     */
    public static synchronized void saveNonce(Context context, byte[] nonce) {
        SharedPreferences.Editor editor = getEditor(context);
        // ISO-8859-1 maps each byte 0-255 to exactly one char and back, so restoreNonce returns
        // the same bytes; for example, byte 0xE9 is stored as char U+00E9.
        editor.putString(SHARED_PREF_NONCE, new String(nonce, Charsets.ISO_8859_1)).apply();
    }

    /**
     * Restores the Nonce from SharedPrefs, as ISO-8859-1 Encoded byte array
     * @NOTE Returns an empty array if nothing is retrieved
     */
    public static synchronized byte[] restoreNonce(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // A missing nonce reads as "" and so becomes an empty array, which restoreFlowComponent
        // treats as no flow.
        return prefs.getString(SHARED_PREF_NONCE, "").getBytes(Charsets.ISO_8859_1);
    }

    public static synchronized void saveFlowComponent(Context ctx, FlowComponent flowComponent) {
        // Three separate editors are each applied in turn, and every getEditor call repeats the
        // migration check.
        saveNonce(ctx, flowComponent.getCodeVerifier().getNonceBytes());
        getEditor(ctx).putString(SHARED_PREF_FLOW_TRACKING_ID, flowComponent.getFlowTrackingId()).apply();
        getEditor(ctx).putString(SHARED_PREF_WEB_FLOW_TYPE, flowComponent.getWebFlowType().getValue()).apply();
    }

    public static synchronized FlowComponent restoreFlowComponent(Context ctx) {
        // Saved as its value; fromValue matches constant names, as WebCompletionParser does.
        WebFlowType webFlowType = WebFlowType.fromValue(
                getPrefs(ctx).getString(SHARED_PREF_WEB_FLOW_TYPE, "").toUpperCase());
        // Only the nonce and the tracking ID decide whether a flow exists; a flow type that is
        // still stored does not count on its own.
        byte[] nonce = restoreNonce(ctx);
        String flowTrackingId = getPrefs(ctx).getString(SHARED_PREF_FLOW_TRACKING_ID, "");

        // After clearFlowComponent the nonce is empty, so this returns the uninitialized component
        // even though the flow type key is still stored.
        if (nonce.length == 0 || flowTrackingId.isEmpty()) {
            return new UninitializedWebFlowComponent();
        }

        return new WebFlowComponent.Builder()
                .setWebFlowType(webFlowType)
                .setCodeVerifier(TassadarCodeVerifier.fromNonceBytes(nonce))
                .setFlowTrackingId(flowTrackingId)
                .build();
    }

    public static synchronized void clearFlowComponent(Context ctx) {
        getEditor(ctx).remove(SHARED_PREF_NONCE).apply();
        getEditor(ctx).remove(SHARED_PREF_FLOW_TRACKING_ID).apply();
    }

    /**
     * Sets the SharedPreference schema version directly.
     */
    public static void setSchemaVersion(Context context, int schemaVersion) {
        // Writes without going through getPrefs, so no migration runs here. The next getPrefs call
        // migrates if this value is not current, then overwrites it.
        context.getSharedPreferences("com.telravik.mobile.auth.prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt("com.telravik.mobile.auth.PREF_SCHEMA_VERSION", schemaVersion)
                .apply();
    }

    ////
    // PRIVATE
    ////

    private static SharedPreferences.Editor getEditor(Context context) {
        // Each call yields a fresh editor, so edits made through separate calls are applied
        // independently.
        return getPrefs(context).edit();
    }

    private static SharedPreferences getPrefs(Context context) {
        // Migration must run before the version is written; writing first would hide an old
        // version from runMigrations. For example, a stored 2 is cleared by migrateSchema and then
        // becomes 1.
        runMigrations(context);
        setSchemaVersionPref(context, SHARED_PREF_SCHEMA_CURRENT_VERSION);
        return context.getSharedPreferences("com.telravik.mobile.auth.prefs", Context.MODE_PRIVATE);
    }

    private static void runMigrations(Context context) {
        int schemaVersion = getSchemaVersionPref(context);

        // Upgrades and downgrades run; only the current version does nothing.
        if (schemaVersion != SHARED_PREF_SCHEMA_CURRENT_VERSION) {
            migrateSchema(context, schemaVersion);
        }
    }

    private static void setSchemaVersionPref(Context context, int schemaVersion) {
        context.getSharedPreferences("com.telravik.mobile.auth.prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt("com.telravik.mobile.auth.PREF_SCHEMA_VERSION", schemaVersion)
                .apply();
    }

    private static int getSchemaVersionPref(Context context) {
        SharedPreferences authPrefs =
                context.getSharedPreferences("com.telravik.mobile.auth.prefs", Context.MODE_PRIVATE);

        // The legacy key outranks any stored int, so the 0 to 1 move repeats until that key is
        // gone from the default preferences.
        if (needsDefaultMigration(context)) {
            return SHARED_PREF_SCHEMA_DEFAULT_VERSION;
        } else {
            // A missing int defaults to the current version, so a fresh install never migrates.
            return authPrefs.getInt("com.telravik.mobile.auth.PREF_SCHEMA_VERSION", SHARED_PREF_SCHEMA_CURRENT_VERSION);
        }
    }

    private static boolean needsDefaultMigration(Context context) {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // The legacy layout is recognised only by this key in the default preferences file.
        return sharedPrefs.contains("com.telravik.mobile.auth.PREF_AUTHENTICATED_ACCOUNT_ID");
    }

    private static synchronized void migrateSchema(Context context, int oldVersion) {
        Logger.verbose(TAG, String.format("Schema migration from [%s] to [%s] in-progress...",
                oldVersion,
                SHARED_PREF_SCHEMA_CURRENT_VERSION));

        // For example, with a stored 2 the private file, version included, is cleared;
        // updatedVersion stays 2, so the error below is logged, and getPrefs then writes 1.
        if (oldVersion > SHARED_PREF_SCHEMA_CURRENT_VERSION) {
            Logger.warn(TAG, "Schema downgrade detected, clearing values");
            SharedPreferences sharedPrefs =
                    context.getSharedPreferences("com.telravik.mobile.auth.prefs", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().apply();
        }

        int updatedVersion = oldVersion;

        // A negative stored version matches neither branch: nothing is cleared or moved, and only
        // the error is logged.
        if (oldVersion == SHARED_PREF_SCHEMA_DEFAULT_VERSION) {
            Logger.verbose(TAG, "Performing schema migration from [0] to [1]");
            upgradeSchemaVersion1(context);
            updatedVersion = 1;
        }

        if (updatedVersion != SHARED_PREF_SCHEMA_CURRENT_VERSION) {
            reportMigrationError(oldVersion, updatedVersion);
        }

        Logger.verbose(TAG, String.format("Schema migration from [%s] to [%s] finished",
                oldVersion,
                SHARED_PREF_SCHEMA_CURRENT_VERSION));
    }

    private static void reportMigrationError(int oldVersion, int updatedVersion) {
        // The exception is only logged and never thrown, so callers continue with whatever state
        // the preferences are in.
        SharedPrefSchemaMigrationFailedException exception
                = new SharedPrefSchemaMigrationFailedException(
                String.format("Schema migration from [%s] to [%s] failed. Schema is currently at [%s]",
                oldVersion,
                SHARED_PREF_SCHEMA_CURRENT_VERSION,
                updatedVersion));

        Logger.error(TAG, "SharedPreference schema migration failed, MA SDK behavior is undefined", exception);
    }

    private static synchronized void upgradeSchemaVersion1(Context ctx) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(ctx);

        SharedPreferences authPreferences =
                ctx.getSharedPreferences("com.telravik.mobile.auth.prefs", Context.MODE_PRIVATE);

        // Only this single key is moved; no other default-preference values are touched.
        migrateStringKey(authPreferences,
                sharedPreferences,
                "com.telravik.mobile.auth.PREF_AUTHENTICATED_ACCOUNT_ID");
    }

    private static void migrateStringKey(SharedPreferences authPreferences, SharedPreferences sharedPreferences, String key) {
        String value = sharedPreferences.getString(key, null);
        // Absent key: nothing is written and the source stays unchanged.
        if (value == null) {
            return;
        }

        SharedPreferences.Editor authEditor = authPreferences.edit();
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        // The copy is written before the removal, so the value is not lost between the two files.
        authEditor.putString(key, sharedPreferences.getString(key, null)).apply();
        sharedPreferencesEditor.remove(key).apply();
    }

    /**
     * Maps the region ID to an {@link EnvironmentType} and stores it together with
     * account schema version 1.
     * @return the EnvironmentType derived from the region ID
     */
    private static EnvironmentType upgradeAccountSchemaVersion1(SharedPreferences.Editor editor, String regionId) {
        EnvironmentType envType = EnvironmentType.fromRegionId(regionId);
        Logger.verbose(TAG, "[upgradeAccountSchemaVersion1] EnvironmentType mapped to %s, from regionId %s", envType.getValue(), regionId);
        // Applying the caller's editor also commits whatever the caller already put on it.
        editor.putString("com.telravik.mobile.auth.ENVIRONMENT_TYPE", envType.getValue()).apply();
        editor.putString("com.telravik.mobile.auth.KEY_ACCOUNT_SCHEMA_VERSION", "1").apply();
        return envType;
    }
}
