/*
 * Runs GameSDKProxy.pay through the host's billing service and store, with the buy screen answered
 * by the overridden playBuyScreen. It then checks callback 8's answers, what the store still owns,
 * AppsFlyer events and retry logs. Three flags choose the buy screen's answer in each test, and
 * one test swaps in a store whose details and consume calls can be made to fail. It also covers
 * the price lookup, billing unbinding on destroy and the purchases broadcast.
 */
package com.mitetor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.BillingStore;
import com.android.vending.Paid;
import com.bririrex.sdk.GameSDKProxy;
import com.mitetor.HttpUtils;
import com.mitetor.SdkUtils;
import com.mitetor.googlepay.IabBroadcastReceiver;

import java.io.PrintStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Pay through GooglePayManager and the store stand-in, prices, billing disposal, the broadcast. */
public class PayTest extends HostTest {
    static final String OK = "function 8 {[\"code\"]=0";
    static final String FAILED = "function 8 {[\"code\"]=1";
    /**
     * Read by the buy screen on every pay, so tests set them before calling pay.
     */
    private boolean paid;
    private boolean serverDownAfterBuying;
    private boolean alreadyOwned;

    @Override
    protected Host newHost() throws Exception {
        return new Host(new PrintStream(mails, true)) {
            @Override
            protected void playBuyScreen(int requestCode, Intent buyIntent) {
                if (alreadyOwned) {
                    shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
                    return;
                }
                if (!paid) {
                    super.playBuyScreen(requestCode, buyIntent);
                    return;
                }
                if (serverDownAfterBuying) {
                    server.stop();
                }
                try {
                    shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_OK, Paid.buy(store, buyIntent));
                } catch (Exception e) {
                    // The override cannot throw checked exceptions, so a failure ends the test as
                    // an error.
                    throw new AssertionError(e);
                }
            }
        };
    }

    /**
     * Every order uses callback 8 and role 42; only the product and amount change.
     */
    private static void pay(String productId, int amount) {
        GameSDKProxy.pay("{\"productName\":\"Gems\",\"productId\":\"" + productId + "\",\"serverId\":\"1\","
                + "\"serverName\":\"S1\",\"roleId\":\"42\",\"roleName\":\"Hero\",\"vipLevel\":\"1\",\"roleLevel\":10,"
                + "\"unionName\":\"\",\"amount\":" + amount + ",\"currency\":1,\"notifyUrl\":\"\",\"extInfo\":\"x\","
                + "\"levelId\":\"1\"}", 8);
    }

    @Test
    public void theStoreAnswersUnpaidSoPayIsCancelled() throws Exception {
        guestLogin();
        pay("com.mitetor.gems60", 99);
        // The base buy screen leaves the purchase unpaid: the answer is code 1 and nothing is
        // owned.
        assertNotNull(host.nextLua(FAILED));
        assertFalse(Paid.owns(host.store, "com.mitetor.gems60"));
    }

    @Test
    public void aPaidPurchaseIsVerifiedConsumedAndReported() throws Exception {
        paid = true;
        guestLogin();
        pay("com.mitetor.gems300", 499);
        assertNotNull(host.nextLua(OK));
        // A verified purchase is consumed, so the store no longer owns it.
        assertFalse(Paid.owns(host.store, "com.mitetor.gems300"));
        assertTrue(host.runUntil(() -> tracked("af_purchase"), 5000));
    }

    @Test
    public void aBadOrderFieldOnlyToastsAndAnUnknownProductFails() throws Exception {
        guestLogin();
        pay("com.mitetor.gems60", 0);
        // An amount of 0 is refused with a toast.
        assertTrue(toasted("The order is not valid."));
        pay("com.mitetor.unknown", 99);
        assertNotNull(host.nextLua(FAILED));
    }

    @Test
    public void aLeftoverPurchaseIsConsumedBeforeTheNewOne() throws Exception {
        guestLogin();
        // A server order with cporderid 42-1 plus an owned purchase carrying that payload form a
        // leftover from an earlier payment.
        JSONObject order = new JSONObject().put("token", SdkUtils.getAccessToken()).put("cporderid", "42-1")
                .put("productid", "com.mitetor.gems980");
        assertTrue(HttpUtils.sendJsonPost(order.toString(), HttpUtils.orderApplyUrl).contains("success"));
        Paid.own(host.store, "com.mitetor.gems980", "42-1");
        pay("com.mitetor.gems60", 99);
        // The new payment still fails as unpaid, but the leftover is consumed and the buy screen
        // is still started.
        assertNotNull(host.nextLua(FAILED));
        assertFalse(Paid.owns(host.store, "com.mitetor.gems980"));
        assertNotNull(shadowOf(host.game).getLastIntentSenderRequest());
    }

    @Test
    public void verificationIsRetriedThreeTimesThenFails() throws Exception {
        paid = true;
        serverDownAfterBuying = true;
        guestLogin();
        pay("com.mitetor.gems60", 99);
        assertTrue(host.runUntil(() -> {
            // Each poll moves the main looper 5 s ahead, so delayed retries run without real
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return Host.luaLog().stream().anyMatch(m -> m.startsWith(FAILED));
        }, 20000));
        // Exactly three count== logs, one for each verification try; an unverified purchase stays
        // unconsumed.
        assertEquals(3, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("count==")).count());
        assertTrue(Paid.owns(host.store, "com.mitetor.gems60"));
    }

    @Test
    public void storeFailuresInDetailsBuyingOrConsumingEachEndThePayment() throws Exception {
        // Arrays let the anonymous store read flags that the test changes between payments.
        boolean[] failDetails = {true}, failConsume = {false};
        BillingStore failing = new BillingStore(host.game.getApplication()) {
            @Override
            public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle answer = super.getSkuDetails(apiVersion, packageName, type, skus);
                answer.putInt("RESPONSE_CODE", failDetails[0] ? 6 : 0);
                return answer;
            }

            @Override
            public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return failConsume[0] ? 6 : super.consumePurchase(apiVersion, packageName, purchaseToken);
            }
        };
        host.serveBilling(failing);
        guestLogin();
        // Three failures in turn: a details error, a buy screen answering 7 for an owned item,
        // then a consume error; each one answers code 1.
        pay("com.mitetor.gems60", 99);
        assertNotNull(host.nextLua(FAILED));
        failDetails[0] = false;
        alreadyOwned = true;
        pay("com.mitetor.gems60", 99);
        assertNotNull(host.nextLua(FAILED));
        alreadyOwned = false;
        paid = true;
        failConsume[0] = true;
        pay("com.mitetor.gems300", 499);
        assertNotNull(host.nextLua(FAILED));
        // No dialog is left showing after the failures.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pricesAreAnsweredForTheKnownSkus() throws Exception {
        guestLogin();
        GameSDKProxy.getPayInfo("{\"products\":[\"com.mitetor.gems60\",\"com.mitetor.nothing\"]}");
        // Only the known SKU gets a price; the unknown one is left out of the table.
        assertEquals("onUpdatePayInfoResult {[\"com.mitetor.gems60\"]=\"US$0.99\"}", host.nextLua("onUpdatePayInfoResult"));
    }

    @Test
    public void destroyingTheGameDisposesBilling() throws Exception {
        initSdk();
        // Lets 300 ms pass so billing can bind before the activity is destroyed.
        host.runUntil(() -> false, 300);
        host.controller.pause().stop().destroy();
        // Destroying the game unbinds exactly one service connection.
        assertEquals(1, shadowOf(host.game.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void thePurchasesBroadcastCallsItsListener() throws Exception {
        int[] calls = new int[1];
        Context context = host.game;
        context.registerReceiver(new IabBroadcastReceiver(() -> calls[0]++),
                new IntentFilter(IabBroadcastReceiver.PURCHASES_UPDATED_ACTION));
        // One broadcast of the purchases action calls the listener exactly once.
        context.sendBroadcast(new Intent(IabBroadcastReceiver.PURCHASES_UPDATED_ACTION));
        assertTrue(host.runUntil(() -> calls[0] == 1, 2000));
    }
}
