// Stand-in for the Play Store's billing service (the store is not here): sku details from the
// catalogue in catalogue.tsv, owned purchases (none to start), a buy intent for BuyScreen, and
// consume by token. It answers unpaid: nothing here ever adds a purchase.
package com.android.vending;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the billing calls in-process from catalogue.tsv. Package names, the type of
 * getSkuDetails and getPurchases, and continuation tokens are ignored, and all purchases come in
 * one page. Only inapp is reported supported, whereas the Play Store also supports subs.
 */
public class BillingStore extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final String INAPP = "inapp";

    private final Context context;
    /** sku -> sku details JSON */
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    /** purchase token -> {purchase data JSON, signature} */
    final Map<String, String[]> owned = new LinkedHashMap<>();

    public BillingStore(Context context) throws IOException, JSONException {
        this.context = context;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingStore.class.getResourceAsStream("catalogue.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                catalogue.put(f[0], new JSONObject().put("productId", f[0]).put("type", INAPP).put("price", f[1])
                        .put("price_amount_micros", Long.parseLong(f[2])).put("price_currency_code", f[3]).toString());
            }
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && INAPP.equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return response(4);
        }
        Intent buy = new Intent(context, BuyScreen.class)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            try {
                skus.add(new JSONObject(purchase[0]).getString("productId"));
            } catch (JSONException e) {
                return response(6);
            }
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
