/*
 * Parses a Play purchase's JSON once, at construction, keeping the raw text and signature next to
 * the productId, purchaseToken and developerPayload read from it. Missing keys read as "", and
 * text that is not a JSON object throws JSONException.
 */
package com.mitetor.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一笔 Google Play 购买：商店给出的购买数据（JSON）与签名
 */
public class Purchase {
    String itemType;
    String originalJson;
    public String signature;
    private final String sku;
    private final String token;
    private final String developerPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
        developerPayload = o.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        // Shows the item type and the raw JSON, not the signature.
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
