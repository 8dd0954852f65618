package com.android.vending;

import android.content.Intent;

import java.util.UUID;

import org.json.JSONObject;

/** Tests only: a purchase the store stand-in owns, as if the player had paid for it. */
public final class Paid {

    /** Owns a purchase of sku with this developer payload, and returns its purchase data. */
    public static String own(BillingStore store, String sku, String payload) throws Exception {
        String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", "com.mitetor")
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", UUID.randomUUID().toString()).toString();
        synchronized (store) {
            store.owned.put(new JSONObject(json).getString("purchaseToken"), new String[]{json, "signature"});
        }
        return json;
    }

    /** The buy screen's answer when the player pays. */
    public static Intent buy(BillingStore store, Intent buyIntent) throws Exception {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "signature")
                .putExtra("INAPP_PURCHASE_DATA", own(store, buyIntent.getStringExtra("sku"),
                        buyIntent.getStringExtra("developerPayload")));
    }

    public static boolean owns(BillingStore store, String sku) {
        synchronized (store) {
            for (String[] purchase : store.owned.values()) {
                if (purchase[0].contains("\"productId\":\"" + sku + "\"")) {
                    return true;
                }
            }
        }
        return false;
    }
}
