/*
 * Holds one product's store JSON as an immutable price record; a missing key becomes an empty
 * string or zero through optString and optLong, and only text that is not a JSON object makes the
 * constructor throw.
 */
package com.mitetor.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商店返回的商品信息
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    /**
     * Millionths of the currency unit, so 0.99 is 990000.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
