package com.mitetor.example;

import static org.junit.Assert.assertNotNull;

import com.facebook.login.LoginManager;
import com.mitetor.MITETORManager;
import com.mitetor.ScreenAdapter;
import com.mitetor.floatview.FloatViewManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets a fresh SDK (its singletons reset), server, store and game activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String INIT = "{\"gameId\":\"1001\",\"signKey\":\"key\",\"debugMode\":0}";
    protected final ByteArrayOutputStream mails = new ByteArrayOutputStream();
    protected Host host;

    @Before
    public void startHost() throws Exception {
        for (Class<?> singleton : new Class<?>[]{MITETORManager.class, FloatViewManager.class, LoginManager.class}) {
            set(singleton, "instance", null);
        }
        set(ScreenAdapter.class, "baseDensity", 0f);
        host = newHost();
    }

    protected Host newHost() throws Exception {
        return new Host(new PrintStream(mails, true));
    }

    @After
    public void stopHost() {
        host.close();
    }

    static void set(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** initSDK as the game calls it, answered with onInitResult code 0. */
    protected void initSdk() throws Exception {
        com.bririrex.sdk.GameSDKProxy.initSDK(INIT, 0);
        assertNotNull(host.nextLua("onInitResult {[\"code\"]=0"));
    }
}
