package com.telravik.mobile.auth;

import android.content.Context;

import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.error.IllegalAccountTypeException;
import com.telravik.mobile.auth.error.UninitializedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** Init and getConfig, and the rules init rests on. */
@RunWith(RobolectricTestRunner.class)
public class MobileAuthInitTest {

    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer("key");
        // MobileAuth is a process-wide singleton, so without this reset the state a previous test
        // left behind would carry into this one.
        MobileAuth.getInstance().reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initKeepsTheConfig() {
        MobileAuthConfig config = Device.config(server, EnvironmentType.PROD);
        MobileAuth.getInstance().init(Device.signedApp(), config);

        assertEquals(config, MobileAuth.getInstance().getConfig());
        // The account type comes from the config component, which init builds; it is the sample's
        // type, not one named in the config.
        assertEquals("com.telravik.mobile.auth.sample",
                MobileAuth.getInstance().getConfigComponent().getAccountType());
    }

    @Test
    public void callsBeforeInitThrow() {
        // After reset there is no config, and an SDK call that needs one throws rather than
        // returning empty.
        assertNull(MobileAuth.getInstance().getConfig());
        assertThrows(UninitializedException.class, () -> MobileAuth.getInstance().getAllAccounts());
    }

    @Test
    public void theReleaseAccountTypeNeedsTheReleaseKey() {
        Context app = Device.signedApp();
        // This edits the same package info that signedApp filled in, so init reads this meta-data
        // alongside the test certificate and has to refuse it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("masdk_account_type", "com.telravik.mobile.auth");

        assertThrows(IllegalAccountTypeException.class, () -> MobileAuth.getInstance()
                .init(app, Device.config(server, EnvironmentType.PROD)));
    }
}
