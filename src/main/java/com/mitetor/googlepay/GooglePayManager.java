/*
 * Runs an in-app purchase through the billing helper and reports the outcome to a pay listener.
 * The constructor starts setup, and a successful setup queries owned purchases so that any left
 * unconsumed are verified with the backend and consumed. pay() checks the order and stores it with
 * the role and listener, then queries inventory. If nothing is pending, it reads the product's
 * price and currency, posts an order to the backend, launches the purchase flow, posts the result
 * for verification, consumes it and reports success or failure. Fields such as order, purchase,
 * orderJson, consuming and startupInventoryCheck carry state between these asynchronous callbacks,
 * so they describe one purchase at a time.
 */
package com.mitetor.googlepay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.mitetor.DeviceInfo;
import com.mitetor.HttpUtils;
import com.mitetor.JsonUtils;
import com.mitetor.LoadingDialog;
import com.mitetor.R;
import com.mitetor.ResourceUtils;
import com.mitetor.SdkUtils;
import com.mitetor.ULULogger;
import com.mitetor.ULUOrder;
import com.mitetor.ULUPayListenter;
import com.mitetor.ULUQueryProductListener;
import com.mitetor.ULURole;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayManager {

    private ULUPayListenter payListener;
    private String productId;
    /**
     * Read from the "google_pay_key" string resource in the constructor and passed to each new
     * IabHelper.
     */
    private String gamePayKey = "";
    private IabHelper helper;
    private String cpOrderId;
    private ULUOrder order;
    private ULURole role;
    /**
     * True while a purchase found by the inventory query is being verified and consumed;
     * onConsumeFinished uses it to tell such a leftover purchase from a fresh one.
     */
    private boolean consuming = false;
    /**
     * Set by the setup-triggered inventory check and cleared by pay(); while it is true,
     * notifyPayFail reports nothing.
     */
    private boolean startupInventoryCheck = false;
    /**
     * Counts verification retries after empty responses; reset to 0 on a 200 status or when giving
     * up after 3.
     */
    private int retryCount = 0;
    private Activity activity;
    /**
     * Holds only the current pay() product id and is handed to queryProducts once the inventory
     * check finds nothing pending.
     */
    private ArrayList<String> skuList;
    private LoadingDialog loadingDialog;

    /**
     * Last verification payload; kept in a field so the handler's retry can resend it.
     */
    private JSONObject orderJson;
    // Message -2 retries the order verification
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // orderJson must already be set when message -2 is posted, which verifyOrder's retry
            // path guarantees because it only runs after a payload was built.
            if (msg.what == -2) {
                verifyOrder(orderJson.toString());
            }
        }
    };

    /**
     * Currency code taken from the SKU details and sent to the backend as payCurrency.
     */
    private String currency;
    private double price;

    private SkuDetails skuDetails;
    /**
     * "" until setup reports back, "0" on success, "-2" if setup failed, "-3" if the helper was
     * disposed first; any value other than "0" is passed as the failure message by pay() and
     * queryProducts.
     */
    private String setupState = "";
    /**
     * The purchase under verification; verifyOrder's success path consumes this object.
     */
    private Purchase purchase;
    private String message;

    /**
     * Setup starts at once and is asynchronous, so a pay() call before it finishes fails with
     * setupState "".
     */
    public GooglePayManager(LoadingDialog dialog, Activity activity) {
        this.retryCount = 0;
        this.activity = activity;
        this.loadingDialog = dialog;
        gamePayKey = activity.getResources().getString(ResourceUtils.getStringId("google_pay_key"));
        setUp();
    }

    /**
     * Builds a fresh helper each call, replacing any earlier one.
     */
    public void setUp(){
        helper = new IabHelper(activity, gamePayKey);
        helper.enableDebugLogging(true);
        ULULogger.getInstance().info(getClass().getSimpleName(), "Starting setup.");
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {

                ULULogger.getInstance().info("ULUGooglePay", "Setup finished.");
                if (!result.isSuccess()) {
                    ULULogger.getInstance().info("ULUGooglePay", "Setup fail1");
                    setupState = "-2";
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null) {
                    ULULogger.getInstance().info("ULUGooglePay", "Setup fail2");
                    setupState = "-3";
                    return;
                }

                setupState = "0";
                // Must be set before queryInventory so that inventory failures, and the null
                // payListener and order, are not reported during startup.
                startupInventoryCheck = true;
                queryInventory();
                ULULogger.getInstance().info("ULUGooglePay", "Setup success.");

            }
        });
    }

    /**
     * Without a network connection this returns with no callback and no toast; an order missing
     * its ids or name, or with price 0.0, only shows a toast.
     */
    public void pay(ULUOrder order, ULURole role, ULUPayListenter payListener) {
        ULULogger.getInstance().debug(getClass().getSimpleName(), "pay  id ==" + order.getProductId());
        if (!setupState.equals("0")) {
            payListener.onPayFail(order.getCpOrderId(), setupState);
            return;
        }
        // Clearing the startup flag lets later failures reach the new payListener.
        startupInventoryCheck = false;
        if (SdkUtils.isNetworkConnected(activity)) {
            if (TextUtils.isEmpty(order.getCpOrderId()) || TextUtils.isEmpty((order.getProductId())) ||
                    TextUtils.isEmpty((order.getProductName())) || order.getProductPrice() == 0.0) {
                Toast.makeText(activity, activity.getResources().getString(R.string.ulu_order_error), Toast.LENGTH_SHORT).show();
                return;
            }
            this.payListener = payListener;
            this.order = order;
            this.role = role;
            this.productId = order.getProductId();
            skuList = new ArrayList<String>();
            skuList.add(this.order.getProductId());
            // Inventory is checked first so any leftover purchase is consumed before buying;
            // inventoryListener continues with queryProducts when nothing is owned.
            queryInventory();
        }
    }

    /**
     * With isQueryAll true, the SKU details map goes to the listener. With false, this is the
     * internal pay step: the listener may be null, setupState is not checked, and the current
     * order's product is priced before the backend order is built.
     */
    public void queryProducts(ArrayList<String> skuList, final ULUQueryProductListener queryProductListener, final boolean isQueryAll){
        if(isQueryAll && !setupState.equals("0")){
            queryProductListener.onQueryFail(setupState);
            return;
        }

        try {
            helper.queryInventoryAsync(true,skuList, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isSuccess()) {
                        if (isQueryAll) {
                            queryProductListener.onQuerySuccess(inv.getSkuDetailsMap());
                        }else{
                            skuDetails = inv.getSkuDetails(order.getProductId());
                            if(skuDetails != null){
                                currency = skuDetails.getPriceCurrencyCode();
                                // Micros are converted to units through a string, e.g. 990000
                                // micros gives 0.99.
                                price = Double.parseDouble(skuDetails.getPriceAmountMicros() + "") / 1000000;
                                buildOrderParams(order,role);
                            }else{
                                // A product missing from the query results fails the payment with
                                // a fixed message.
                                notifyPayFail("查询商品id不存在");
                            }
                        }

                    } else {
                        if (isQueryAll) {
                            queryProductListener.onQueryFail(result.getMessage());
                        } else {
                            notifyPayFail(result.getMessage());
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            // If another async operation is running, the query fails at once.
            e.printStackTrace();
            if (isQueryAll) {
                queryProductListener.onQueryFail(e.getMessage());
            } else {
                notifyPayFail(e.getMessage());
            }
        }
    }

    /**
     * Builds the backend order request. The sign is the MD5 of gameId, price, cpOrderId, productId
     * and the millisecond timestamp joined as strings; for example, a price of 1.0 contributes
     * "1.0" to that string.
     */
    private void buildOrderParams(ULUOrder order, ULURole role){
        ULULogger.getInstance().debug(getClass().getSimpleName(), "initCreateOrderParam==");
        // The field copy is what onConsumeFinished later passes to onPaySuccess; the local of the
        // same name below only feeds the request.
        cpOrderId = this.order.getCpOrderId();
        String accessToken = SdkUtils.getAccessToken();
        String gameId = SdkUtils.getClientId();
        String cpOrderId = this.order.getCpOrderId();
        String productId = this.order.getProductId();
        double  productPrice = this.order.getProductPrice();
        long timestamp = System.currentTimeMillis();
        String gameSign = gameId + productPrice + cpOrderId + productId + timestamp;

        String md5Sign = SdkUtils.md5(gameSign);
        String uid = SdkUtils.getUid();
        String productName = this.order.getProductName();

        String serverId = this.role.getServerId();
        String serverName = this.role.getServerName();

        String channelId = DeviceInfo.getMetaData(activity,"channel_id");
        String osType = "1";
        String roleName = role.getRoleName();
        String extrasParams = order.getExtrasParams();
        String deviceId = SdkUtils.getGuid();
        String sysVer = android.os.Build.VERSION.RELEASE;
        String sdkVer = SdkUtils.getVersionName(activity, true);
        String loginIp = DeviceInfo.getIpAddress(activity);
        String payType = "2";
        JSONObject param = new JSONObject();
        try{
            param.put("paytype",payType);
            param.put("token",accessToken);
            param.put("gameid",gameId);
            param.put("cporderid",cpOrderId);
            param.put("sign",md5Sign);
            param.put("uid",uid);
            param.put("total_fee",productPrice);
            param.put("subject",productName);
            param.put("serverid",serverId);
            param.put("servername",serverName);
            param.put("channel_id",channelId);
            param.put("os_type",osType);
            param.put("playername",roleName);
            param.put("extinfo",extrasParams);
            param.put("productid",productId);
            param.put("device_id",deviceId);
            param.put("sysver",sysVer);
            param.put("sdkver",sdkVer);
            param.put("login_ip",loginIp);
            param.put("payCurrency",currency);
            param.put("roleId",this.role.getRoleId());
            // If any put throws, nothing is posted and the listener receives no callback.
            createOrderId(param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void createOrderId(String param){
        ULULogger.getInstance().debug(getClass().getSimpleName(),"creatULUOrderId==");
        new AsyncTask(){
            @Override
            protected void onPreExecute(){
                super.onPreExecute();
                loadingDialog.show();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // execute passes a String array, so this cast holds.
                return request((String[])params);
            }

            @Override
            protected void onPostExecute(Object result){
                handleResult((String)result);
            }

            protected String request(String... param) {
                String orderResult = HttpUtils.sendJsonPost(param[0], HttpUtils.orderApplyUrl);
                ULULogger.getInstance().debug(getClass().getSimpleName(),"creatULUOrderId  result==" + orderResult);
                return orderResult;
            }

            protected void handleResult(String result){
                super.onPostExecute(result);
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(result)) {
                    notifyPayFail(activity.getResources().getString(R.string.ulu_no_network));
                } else {
                    try {
                        JSONObject object = new JSONObject(result);
                        int status = JsonUtils.getIntOrDefault(object, "status", 0);
                        if (status == 200) {
                            String statusData = JsonUtils.getStringOrDefault(object, "data", "");
                            if (statusData.equals("success")) {
                                try {
                                    // Request code 10001 must match the check in onActivityResult.
                                    // cpOrderId goes in as the developer payload, which the
                                    // inventory recovery reads back as cpOrderId.
                                    helper.launchPurchaseFlow(activity,productId, 10001, purchaseListener, cpOrderId);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    e.printStackTrace();
                                    notifyPayFail(e.getMessage());
                                }
                            } else {
                                notifyPayFail(SdkUtils.showErrorMessage(status, activity));
                            }
                        } else {
                            notifyPayFail(SdkUtils.showErrorMessage(status, activity));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notifyPayFail(SdkUtils.showErrorMessage(0, activity));
                    }
                }
            }
        }.execute(new String[]{param});
    }

    /**
     * Purchase callback: failures are reported and stop here, while a success builds the
     * verification payload from the purchase data, item type, signature and the order's cpOrderId.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            ULULogger.getInstance().info(getClass().getSimpleName(), "Purchase finished: " + result + ", purchase: " + info);

            if (result.isFailure()) {
                ULULogger.getInstance().info(getClass().getSimpleName(), "Error purchasing: " + result);
                // A cancel is reported with the cancel text, other failures with their own message.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    message = activity.getResources().getString(ResourceUtils.getStringId("ulu_pay_cancelled"));
                    ULULogger.getInstance().info(getClass().getSimpleName(), "ulu_pay_cancelled ");
                    notifyPayFail(message);
                } else {
                    ULULogger.getInstance().info(getClass().getSimpleName(), "purchase failed ");
                    notifyPayFail(result.getMessage());
                }
                return;
            }

            if (result.isSuccess()) {
                // Stored so that a successful verification can consume this purchase.
                purchase = info;
                try {
                    orderJson = new JSONObject();
                    orderJson.put("purchaseData", info.getOriginalJson());
                    orderJson.put("type", info.getItemType());
                    orderJson.put("signature", info.signature);
                    orderJson.put("cpOrderId", order.getCpOrderId());
                    verifyOrder(orderJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ULULogger.getInstance().info(getClass().getSimpleName(), "Purchase successful.");
        }
    };

    @SuppressLint("StaticFieldLeak")
    public void verifyOrder(String param){
        new AsyncTask(){
            @Override
            protected void onPreExecute(){
                super.onPreExecute();
                loadingDialog.show();
            }
            @Override
            protected Object doInBackground(Object[] params) {
                return request((String[])params);
            }

            @Override
            protected void onPostExecute(Object result){
                handleResult((String)result);
            }

            protected String request(String... param) {
                return HttpUtils.sendJsonPost(param[0], HttpUtils.checkGooglePlayUrl);
            }
            protected void handleResult(String result){
                super.onPostExecute(result);
                if (TextUtils.isEmpty(result)) {
                    if (retryCount < 3) {
                        retryCount = retryCount + 1;
                        ULULogger.getInstance().debug(GooglePayManager.this.getClass().getSimpleName(), "count==" + retryCount);
                        handler.sendEmptyMessageDelayed(-2, 5000);
                    } else {
                        retryCount = 0;
                        loadingDialog.dismiss();
                        notifyPayFail(activity.getResources().getString(R.string.ulu_no_network));
                    }
                } else {
                    try {
                        JSONObject object = new JSONObject(result);
                        int status = JsonUtils.getIntOrDefault(object, "status", 0);
                        // Dismissed before branching so that no error path leaves it showing; the
                        // success path shows it again for consumption.
                        loadingDialog.dismiss();
                        if (status == 200) {
                            if (retryCount > 0) {
                                retryCount = 0;
                            }
                            String statusData = JsonUtils.getStringOrDefault(object, "data", "");
                            if (statusData.equals("success")) {
                                loadingDialog.show();
                                helper.consumeAsync(purchase, consumeListener);
                                Bundle params = new Bundle();
                                params.putString("fb_mobile_add_payment_info", "SUCCESS");
                                // Logs an analytics event with the Facebook SDK once verification
                                // succeeds, before consumption finishes.
                                AppEventsLogger.newLogger(activity).logEvent("fb_mobile_complete_registration", params);
                            } else {
                                notifyPayFail(SdkUtils.showErrorMessage(status, activity));
                            }
                        } else {
                            notifyPayFail(SdkUtils.showErrorMessage(status, activity));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notifyPayFail(SdkUtils.showErrorMessage(0, activity));
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        notifyPayFail(e.getMessage());
                    }
                }
            }
        }.execute(new String[]{param});
    }

    private void notifyPayFail(String failMessage) {
            // While startupInventoryCheck is set, payListener and order may still be null from
            // startup, so failures are not reported.
            if (!startupInventoryCheck) {
                payListener.onPayFail(order.getCpOrderId(), failMessage);
            }
    }

    private IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            GooglePayManager.this.onConsumeFinished(purchase, result);
        }
    };

    /**
     * On failure it stays silent during startup, clearing the flag, and reports otherwise. On
     * success each query handles only the first owned purchase, taking cpOrderId from its
     * developer payload. If nothing is owned, it moves on to pricing the product, unless this is
     * the startup check.
     */
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        private List<Purchase> purchases;

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            ULULogger.getInstance().info(getClass().getSimpleName(), "Query inventory finished.");
            if (result.isFailure()) {
                ULULogger.getInstance().info(getClass().getSimpleName(), "Failed to query inventory: " + result);
                if (startupInventoryCheck) {
                    startupInventoryCheck = false;
                } else {
                    notifyPayFail(result.getMessage());
                }
                return;
            }
            ULULogger.getInstance().info(getClass().getSimpleName(), "Query inventory was successful." + inventory.getPurchase(productId));

            purchases = inventory.getAllPurchases();
            if (purchases.size() > 0) {
                consuming = true;
                // Any other owned purchases remain unconsumed until a later inventory query.
                purchase = purchases.get(0);
                try {
                    orderJson = new JSONObject();
                    orderJson.put("cpOrderId", purchase.getDeveloperPayload());
                    orderJson.put("purchaseData", purchase.getOriginalJson());
                    orderJson.put("type", purchase.getItemType());
                    orderJson.put("signature", purchase.signature);
                    verifyOrder(orderJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // During startup with nothing owned, startupInventoryCheck stays true until pay()
                // clears it.
                if(!startupInventoryCheck){
                    consuming = false;
                    queryProducts(skuList,null,false);
                }
            }
        }
    };

    /**
     * If another async operation is running, this fails at once through notifyPayFail, which stays
     * silent during startup.
     */
    public void queryInventory(){
        ULULogger.getInstance().info(getClass().getSimpleName(), "Query inventory start");
        try {
            helper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            notifyPayFail(e.getMessage());
        }
    }

    /**
     * With consuming true, the purchase came from the inventory check: inside pay() the flow
     * continues to price and buy the product, and during startup it only dismisses the dialog and
     * clears the flag. With consuming false, it was a fresh purchase and success is reported.
     */
    private void onConsumeFinished(Purchase purchase, IabResult result) {
        ULULogger.getInstance().info(getClass().getSimpleName(), "Consumption finished. Purchase: " + purchase + ", result: " + result);

        if (result.isSuccess()) {
            if(consuming) {
                if(!startupInventoryCheck) {
                    queryProducts(skuList,null,false);
                }
                // This second check must come after the first, because it clears the flag the
                // first one reads.
                if(startupInventoryCheck){
                    loadingDialog.dismiss();
                    startupInventoryCheck=false;
                }
                consuming = false;
            } else {
                loadingDialog.dismiss();
                payListener.onPaySuccess(order.getCpOrderId(), cpOrderId);
            }
        } else {
            ULULogger.getInstance().info(getClass().getSimpleName(), "Error while consuming: " + result);
            loadingDialog.dismiss();
            notifyPayFail(result.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the purchase flow's request code 10001 are forwarded; the hosting
        // activity must pass its results here.
        if (requestCode == 10001) {
            helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void dispose() {
        if (helper != null) {
            try {
                helper.dispose();
                // The helper is set to null only if dispose did not throw; the setup callback
                // relies on null to report "-3".
                helper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }
}
