/*
 * Drives GameSDKProxy, LuaHelper and MITETORManager as the game does, then checks what follows:
 * the Lua answers the host records, AppsFlyer events found in the log, the stored role, written
 * files, permission requests, started activities and the float views added to the window manager.
 * Answers are matched by the callback name or id they start with, such as "function 12 ". Tests
 * that need a started SDK call initSdk first.
 */
package com.mitetor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.appsflyer.AppsFlyerProperties;
import com.bririrex.sdk.GameSDKProxy;
import com.bririrex.sdk.LuaHelper;
import com.mitetor.MITETORManager;
import com.mitetor.R;
import com.mitetor.SdkUtils;
import com.mitetor.UserCenterActivity;
import com.mitetor.floatview.FloatViewManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** App start, exit, role data, cafe, screenshot, permissions, signature and the float button. */
public class BridgeTest extends HostTest {
    /**
     * Role JSON template: the first %s is the language and the second is placed inside the object,
     * either ,"stateTag":N to add a state tag or an empty string to leave it out.
     */
    static final String ROLE = "{\"serverId\":\"1\",\"serverName\":\"S1\",\"roleId\":\"42\",\"roleName\":\"Hero\","
            + "\"vipLevel\":2,\"roleLevel\":\"10\",\"userId\":\"100000\",\"unionName\":\"\",\"createTime\":1700000000,"
            + "\"money\":0,\"payPrice\":\"4.99\",\"language\":\"%s\"%s}";

    @Test
    public void appStartSetsUpAppsFlyerWithTheManifestKey() {
        // No initSdk is called here; the key is already set once the host's game activity has
        // started.
        assertEquals("GAME_AF_DEV_KEY", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
    }

    @Test
    public void cancellingExitAnswersCodeOneAndSgExitAnswersOnce() throws Exception {
        // A back press with callback 4 opens the exit dialog, and its negative button answers that
        // callback with code 1.
        GameSDKProxy.onBackPressed("", 4);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(host.nextLua("function 4 {[\"code\"]=1"));
        // The first sgExit answers the same callback 4 with code 0; the second answers on function
        // 0 instead, so callback 4 is answered only once.
        GameSDKProxy.sgExit();
        assertNotNull(host.nextLua("function 4 {[\"code\"]=0"));
        GameSDKProxy.sgExit();
        assertNotNull(host.nextLua("function 0 {[\"code\"]=0"));
    }

    @Test
    public void submitDataStoresTheNewRoleAndTracksEachTag() throws Exception {
        initSdk();
        // stateTag 0 stores the role and logs both registration events, polled for up to five
        // seconds rather than checked at once.
        GameSDKProxy.submitData(String.format(ROLE, "en", ",\"stateTag\":0"));
        assertEquals("Hero", new JSONObject(SdkUtils.getUluRole()).getString("roleName"));
        assertTrue(host.runUntil(() -> tracked("account_registration") && tracked("create_character"), 5000));
        // stateTag 3 tracks a level event; here roleLevel 10 gives level_10.
        GameSDKProxy.submitData(String.format(ROLE, "en", ",\"stateTag\":3"));
        assertTrue(host.runUntil(() -> tracked("level_10"), 5000));
        GameSDKProxy.submitData(String.format(ROLE, "kr", ",\"stateTag\":1"));
        assertTrue(host.runUntil(() -> tracked("enterinstance"), 5000));
        // The full list of answers on callback 0 must be exactly these four cafe calls, with
        // roleId 42 as the game user id.
        assertEquals("[cafe startHome, cafe syncGameUserId 42, cafe setUseVideoRecord true, cafe setUseScreenshot true]",
                host.luaAnswers(0).toString());
    }

    @Test
    public void submitDataWithoutStateTagSendsNothing() throws Exception {
        initSdk();
        GameSDKProxy.submitData(String.format(ROLE, "kr", ""));
        // The condition is never true, so this only lets 500 ms of work run before the negative
        // checks.
        host.runUntil(() -> false, 500);
        for (String event : new String[]{"account_registration", "create_character", "login_complete", "enterinstance"}) {
            assertFalse(event, tracked(event));
        }
        assertEquals("[]", host.luaAnswers(0).toString());
        // The stored role stays the empty string instead of the submitted JSON.
        assertEquals("", SdkUtils.getUluRole());
    }

    @Test
    public void cafeOpensTheHomeForTheGameUser() throws Exception {
        // No initSdk is needed; the id passed in becomes the cafe game user id.
        GameSDKProxy.cafeSDKShowAndSet("77");
        assertTrue(host.luaAnswers(0).contains("cafe syncGameUserId 77"));
    }

    @Test
    public void screenshotWritesAPngInTheFilesDir() throws Exception {
        // The screenshot comes back as a URI string whose path names a file directly inside the
        // activity's files directory.
        String uri = GameSDKProxy.screenshot(host.game);
        File file = new File(Uri.parse(uri).getPath());
        assertEquals(host.game.getFilesDir(), file.getParentFile());
        byte[] png = Files.readAllBytes(file.toPath());
        // A PNG signature is byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3 identify
        // the format.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    }

    /**
     * Runs checkPermission for CAMERA on callback 12 with automatic granting off, answers the
     * request only if the SDK actually made one, and returns the next answer on callback 12.
     */
    private String permission(boolean rationale, boolean granted) throws Exception {
        shadowOf(host.game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale);
        host.allowPermissions = false;
        GameSDKProxy.checkPermission(Manifest.permission.CAMERA, 12);
        if (shadowOf(host.game).getLastRequestedPermission() != null) {
            host.answerPermissions(granted);
        }
        return host.nextLua("function 12 ");
    }

    @Test
    public void checkPermissionAsksAndAnswersCodeAndSetting() throws Exception {
        // A denial with no rationale answers code 1 with setting true; a grant answers code 0 with
        // setting false.
        assertEquals("function 12 {[\"code\"]=1,[\"setting\"]=true}", permission(false, false));
        assertEquals("function 12 {[\"code\"]=0,[\"setting\"]=false}", permission(false, true));
    }

    @Test
    public void checkPermissionWithRationaleOrAlreadyGrantedAsksNothing() throws Exception {
        // When a rationale would be shown, the check answers code 1 and makes no request.
        assertEquals("function 12 {[\"code\"]=1,[\"setting\"]=false}", permission(true, false));
        assertEquals(null, shadowOf(host.game).getLastRequestedPermission());
        // Once the permission is granted at the application level, the check answers code 0, again
        // without a request.
        shadowOf(host.game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("function 12 {[\"code\"]=0,[\"setting\"]=false}", permission(false, false));
        assertEquals(null, shadowOf(host.game).getLastRequestedPermission());
    }

    @Test
    public void requestPermissionDirectAndGotoSetting() throws Exception {
        host.allowPermissions = false;
        shadowOf(host.game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        GameSDKProxy.requestPermissionDirect(Manifest.permission.CAMERA, 13);
        host.answerPermissions(false);
        // A denied direct request reports code 1 with setting false.
        assertEquals("function 13 {[\"code\"]=1,[\"setting\"]=false}", host.nextLua("function 13 "));
        // gotoSetting opens this app's details screen in system settings; callback 14 becomes
        // request code 2014.
        GameSDKProxy.gotoSetting(14);
        ShadowActivity.IntentForResult settings = shadowOf(host.game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.mitetor", settings.intent.getDataString());
        assertEquals(2014, settings.requestCode);
    }

    @Test
    public void anInterruptedPermissionRequestAnswersNotGranted() throws Exception {
        host.allowPermissions = false;
        GameSDKProxy.requestPermissionDirect(Manifest.permission.CAMERA, 13);
        // Waits for the request to be made, then delivers empty arrays, as Android does for an
        // interrupted request; this counts as not granted.
        host.runUntil(() -> shadowOf(host.game).getLastRequestedPermission() != null, 2000);
        host.game.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("function 13 {[\"code\"]=1,[\"setting\"]=false}", host.nextLua("function 13 "));
    }

    @Test
    public void comingBackFromTheSettingsScreenBeforeLoginThenCheckPermissionAnswers() throws Exception {
        // No initSdk here: a cancelled return from settings before login must not stop the next
        // checkPermission from answering.
        GameSDKProxy.gotoSetting(14);
        ShadowActivity.IntentForResult settings = shadowOf(host.game).getNextStartedActivityForResult();
        shadowOf(host.game).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("function 12 {[\"code\"]=1,[\"setting\"]=false}", permission(true, false));
    }

    @Test
    public void theAppSignatureIsAnsweredAndItsPublicKeyRead() throws Exception {
        // A certificate read from test resources becomes the app's only signature.
        byte[] certificate = Files.readAllBytes(Paths.get(getClass().getResource("/app-cert.der").toURI()));
        PackageInfo app = shadowOf(host.game.getPackageManager()).getInternalMutablePackageInfo("com.mitetor");
        app.signatures = new Signature[]{new Signature(certificate)};
        LuaHelper.getBririrex("{}", 15);
        // The answer carries that signature as Signature.toCharsString text; CheckSignature below
        // has no assertion, so it only has to not throw.
        assertEquals("function 15 {[\"signature\"]=\"" + app.signatures[0].toCharsString() + "\"}", host.nextLua("function 15 "));
        LuaHelper.CheckSignature("com.mitetor");
    }

    @Test
    public void theFloatButtonShowsOpensTheUserCentreAndHides() throws Exception {
        initSdk();
        MITETORManager.getInstance().showFloadView();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(host.game.getWindowManager())).getViews();
        // The last five window views are the ones showFloadView added; the test uses index 2 as
        // the button and index 3 as the menu.
        views = views.subList(views.size() - 5, views.size());
        View button = views.get(2);
        assertEquals(View.VISIBLE, button.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point with no move in between form a tap, which opens the
        // menu.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1000, 200, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1000, 200, 0));
        View menu = views.get(3);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.findViewById(R.id.ff_memu).performClick();
        startNext(UserCenterActivity.class);
        // Closing must set all five views to GONE.
        MITETORManager.getInstance().closeFloadView();
        for (View view : views) {
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    @Test
    public void theFloatButtonShowsAgainAfterItWasReleasedAndSetUpAgain() throws Exception {
        initSdk();
        MITETORManager.getInstance().showFloadView();
        // Releasing the manager and starting the SDK again must still let a later show add a
        // visible view, checked third from last.
        FloatViewManager.getInstance().release();
        initSdk();
        MITETORManager.getInstance().showFloadView();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(host.game.getWindowManager())).getViews();
        assertEquals(View.VISIBLE, views.get(views.size() - 3).getVisibility());
    }
}
