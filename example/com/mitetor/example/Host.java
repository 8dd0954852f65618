package com.mitetor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.BillingStore;
import com.android.vending.BuyScreen;
import com.mitetor.HttpUtils;
import com.naver.glink.android.sdk.Glink;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/**
 * Plays the device and the game under Robolectric: the SDK server's replacement on loopback, the
 * Play store registered for the billing bind intent, and the game's AppActivity. While the main
 * looper runs it answers permission requests as a player who allows them, and the store's buy
 * screen as the store does.
 */
public class Host {
    public final SdkServer server;
    public final BillingStore store;
    public final ActivityController<AppActivity> controller;
    public final AppActivity game;
    public boolean allowPermissions = true;
    private ShadowActivity.PermissionsRequest answeredPermissions;
    private ShadowActivity.IntentSenderRequest answeredBuy;
    private int luaRead;

    public Host(PrintStream mailbox) throws Exception {
        server = new SdkServer(mailbox);
        HttpUtils.baseUrl = server.baseUrl();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        store = new BillingStore(app);
        serveBilling(store);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        game = controller.get();
        luaRead = luaLog().size();
    }

    /** The store that the SDK's billing bind intent reaches from now on. */
    public void serveBilling(BillingStore billing) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingStore.BIND_ACTION).setPackage(BillingStore.PACKAGE),
                new ComponentName(BillingStore.PACKAGE, BillingStore.class.getName()), billing);
    }

    public void close() {
        server.stop();
    }

    /** Runs the main looper, and what it starts, until done or the time is up. */
    public boolean runUntil(Condition done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            answer();
            if (done.met()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** The Lua answers (and cafe calls) logged since the last call, waiting up to millis for the first one. */
    public List<String> luaAnswers(long millis) throws Exception {
        runUntil(() -> luaLog().size() > luaRead, millis);
        runUntil(() -> false, 100);
        List<String> log = luaLog();
        List<String> answers = new ArrayList<>(log.subList(luaRead, log.size()));
        luaRead = log.size();
        return answers;
    }

    /** Waits for the next Lua answer that starts with prefix, and returns it. */
    public String nextLua(String prefix) throws Exception {
        final String[] found = new String[1];
        runUntil(() -> {
            List<String> log = luaLog();
            for (int i = luaRead; i < log.size(); i++) {
                if (log.get(i).startsWith(prefix)) {
                    found[0] = log.get(i);
                    luaRead = i + 1;
                    return true;
                }
            }
            return false;
        }, 15000);
        return found[0];
    }

    public static List<String> luaLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(Glink.TAG)) {
                messages.add("cafe " + item.msg);
            } else if (item.tag.equals(Cocos2dxLuaJavaBridge.TAG) && !item.msg.startsWith("release ")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    private void answer() throws Exception {
        ShadowActivity shadow = shadowOf(game);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (allowPermissions && asked != null && asked != answeredPermissions) {
            answerPermissions(true);
        }
        ShadowActivity.IntentSenderRequest buy = shadow.getLastIntentSenderRequest();
        if (buy != null && buy != answeredBuy) {
            answeredBuy = buy;
            buy.send();
            Intent buyIntent = shadowOf(game.getApplication()).getNextStartedActivity();
            playBuyScreen(buy.requestCode, buyIntent);
        }
    }

    /** The player answers the game's last permission request, delivered as the system does. */
    public void answerPermissions(boolean grant) {
        answeredPermissions = shadowOf(game).getLastRequestedPermission();
        String[] asked = answeredPermissions.requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(game.getApplication()).grantPermissions(asked);
        }
        shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", answeredPermissions.requestCode,
                Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The store's buy screen answers the game's purchase flow. */
    protected void playBuyScreen(int requestCode, Intent buyIntent) {
        Activity screen = Robolectric.buildActivity(BuyScreen.class, buyIntent).setup().get();
        shadowOf(game).callOnActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
