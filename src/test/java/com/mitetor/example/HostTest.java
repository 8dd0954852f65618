package com.mitetor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.bririrex.sdk.GameSDKProxy;
import com.mitetor.HttpUtils;
import com.mitetor.MITETORManager;
import com.mitetor.R;
import com.mitetor.SdkUtils;
import com.mitetor.ULUMainActivity;
import com.mitetor.ScreenAdapter;
import com.mitetor.floatview.FloatViewManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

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

    /** The activity the last step started, built and resumed as Android would. */
    protected <T extends Activity> T startNext(Class<T> type) throws Exception {
        host.runUntil(() -> shadowOf(host.game.getApplication()).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(host.game.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** GameSDKProxy.login, and the login activity it opens. */
    protected ULUMainActivity openLogin() throws Exception {
        GameSDKProxy.login("", 5);
        return startNext(ULUMainActivity.class);
    }

    /** The dialog the SDK shows last. */
    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    protected static void click(int id) {
        dialog().findViewById(id).performClick();
    }

    protected boolean toasted(String text) throws Exception {
        return host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** Whether AppsFlyer was given this event. */
    protected static boolean tracked(String event) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("sendTrackingWithEvent: " + event));
    }

    /** Waits for the code dialog that follows the email dialog, and returns the code mailed to this address. */
    protected String awaitCodeDialog(String mail) throws Exception {
        AlertDialog emailDialog = dialog();
        host.runUntil(() -> dialog() != emailDialog && dialog().findViewById(R.id.verification_code) != null, 5000);
        Matcher m = Pattern.compile("mail to " + Pattern.quote(mail) + ": code (\\d+)").matcher(mails.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    protected static void submitCode(String code, String password) {
        type(R.id.verification_code, code);
        type(R.id.editPassword, password);
        click(R.id.tv_commit);
    }

    /** An email account made on the server, as an earlier registration would have. */
    protected static void account(String mail, String password) throws Exception {
        JSONObject json = new JSONObject().put("register_type", 2).put("mail", mail).put("password", SdkUtils.md5(password));
        assertTrue(HttpUtils.sendJsonPost(json.toString(), HttpUtils.registerUrl).contains("\"status\":200"));
    }

    /** SDK start and a guest login, as a new player does. */
    protected void guestLogin() throws Exception {
        initSdk();
        openLogin();
        click(R.id.ll_guest);
        assertNotNull(host.nextLua("onLoginResult {[\"code\"]=0"));
    }

    /** initSDK as the game calls it, answered with onInitResult code 0. */
    protected void initSdk() throws Exception {
        GameSDKProxy.initSDK(INIT, 0);
        assertNotNull(host.nextLua("onInitResult {[\"code\"]=0"));
    }
}
