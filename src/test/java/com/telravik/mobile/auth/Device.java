package com.telravik.mobile.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.environment.Environment;
import com.telravik.mobile.auth.environment.EnvironmentType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.function.BooleanSupplier;

import standin.AccountServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a device and an app do around the SDK in the tests: the app's signing certificate, the
 * SDK's init on the stand-in server, and waiting for replies on the main thread.
 */
public final class Device {

    public static final String SCHEME = "masdksample";

    private Device() {
    }

    /** Robolectric leaves the app unsigned; a device has the certificate the app was signed with. */
    public static Context signedApp() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        Signature key = new Signature(new byte[] {1, 2, 3, 4});
        shadowOf(signingInfo).setSignatures(new Signature[] {key});
        shadowOf(signingInfo).setPastSigningCertificates(new Signature[] {key});
        info.signingInfo = signingInfo;
        info.signatures = new Signature[] {key};
        return context;
    }

    public static MobileAuthConfig config(AccountServer server, EnvironmentType type) {
        Environment environment = new Environment.Builder()
                .setLoginUrl(server.url())
                .setAccountCreationUrl(server.url())
                .setEnvironmentType(type)
                .build();
        return new MobileAuthConfig.Builder()
                .setAppId("app")
                .setCustomUrlScheme(SCHEME)
                .setEnvironment(environment)
                .setBuildId("build-1")
                .build();
    }

    /** Signs the app and inits the SDK on the stand-in server. */
    public static MobileAuth initSdk(AccountServer server) {
        MobileAuth mobileAuth = MobileAuth.getInstance();
        mobileAuth.init(signedApp(), config(server, EnvironmentType.PROD));
        return mobileAuth;
    }

    /**
     * A new guest account, once the SDK has stored its info from the server (a later reply would
     * store it again after a test removed it).
     */
    public static BlzAccount guest(MobileAuth mobileAuth) {
        Heard heard = new Heard();
        mobileAuth.generateGuestSoftAccount(heard);
        String id = heard.<BlzAccount>await().getAccountId();
        await(() -> mobileAuth.getAccountById(id).getBattleTag() != null);
        return mobileAuth.getAccountById(id);
    }

    /** Runs the main looper until the condition holds, as replies arrive from the io threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
