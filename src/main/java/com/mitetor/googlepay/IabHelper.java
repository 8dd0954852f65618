/*
 * Binds to Google Play's billing v3 service, then queries owned purchases and item details,
 * launches the buy screen and consumes purchases through that service. startSetup must connect
 * before any other call, because each later call uses service directly. One lock-guarded flag
 * allows a single operation at a time: queries and consumes run on a new thread and post their
 * listener to the main looper, while a purchase holds the flag until handleActivityResult receives
 * the buy screen's result. dispose unbinds, but only when no operation is running.
 */
package com.mitetor.googlepay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play 应用内购买（billing v3 服务）。购买由 SDK 服务器校验，这里不做本地签名校验。
 * 同一时间只允许一个异步操作；回调都在主线程。
 */
public class IabHelper {
    /**
     * Codes 0 and up come from the store; the negative codes are ones this class reports itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Every call to the billing service passes version 3 and the inapp item type.
     */
    private static final int API_VERSION = 3;

    private final Context context;
    /** The game's Play licence key, kept for the purchases the SDK server checks. */
    private final String signatureBase64;
    /**
     * Bound to the main looper, so query and consume listeners run on the main thread even though
     * their work runs on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Read and written only under the instance lock, in flagStartAsync, flagEndAsync and dispose.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";
    /**
     * Saved by launchPurchaseFlow and matched in handleActivityResult. The listener is cleared
     * once used, so each launch yields at most one purchase callback.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * The listener is called exactly once: from onServiceConnected with the isBillingSupported
     * answer, or at once with code 3 when bindService refuses.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as unavailable (3), so a null binder reports billing unavailable instead
                // of calling the service.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When the bind fails, no connection is kept, so dispose will not try to unbind it.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Asks only for owned purchases, with no item details.
        queryInventoryAsync(false, null, null, listener);
    }

    /** Owned in-app purchases and, when asked, the details of those and of moreItemSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Throws on the caller's thread, before any thread starts, if another operation holds the
        // flag.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    // Item details are fetched only when the purchase query succeeded and the
                    // caller asked for them.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreItemSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                // The flag is released before the listener is posted, so the listener may start
                // the next operation.
                flagEndAsync();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        // A non-zero code is returned as it is, with nothing added to the inventory.
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Purchase data and signatures are paired by index.
        for (int i = 0; i < data.size(); i++) {
            inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
        }
        return response;
    }

    private int querySkuDetails(Inventory inv, List<String> moreItemSkus) throws RemoteException, JSONException {
        // Asks for details of owned items plus moreItemSkus, without duplicates: owned [a] and
        // more [a, b] give [a, b].
        ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response == BILLING_RESPONSE_RESULT_OK) {
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return response;
    }

    /** Starts the store's buy screen for result; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The flag stays held while the buy screen is up. Only handleActivityResult, or a failure
        // here, releases it.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A refused buy intent releases the flag and calls the listener at once with a null
            // purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            flagEndAsync();
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent."), null);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving with no purchase pending, are ignored and
        // leave the flag as it is.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        // Cancellation reports -1005, whatever the data holds.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return;
        }
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // Missing data counts as a bad response (-1002). An absent RESPONSE_CODE extra counts as
        // OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // For example, RESULT_OK with RESPONSE_CODE 7 reports 7, while RESULT_OK with code 0 but
        // no purchase data reports -1006.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
                    : IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item."), null);
            return;
        }
        try {
            // The signature is whatever the extra holds and may be null; only purchase data that
            // is not JSON fails here.
            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // Consumes by the purchase token.
                    response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                // As with the query, the flag is released before the listener runs on the main
                // thread.
                flagEndAsync();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Refuses while any operation, including an open buy screen, holds the flag. Otherwise it
     * unbinds if bound and drops the service.
     */
    public void dispose() throws IabAsyncInProgressException {
        synchronized (this) {
            if (asyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose during " + asyncOperation);
            }
        }
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncInProgress = true;
        asyncOperation = operation;
        if (debugLog) {
            Log.d("IabHelper", "Starting async operation: " + operation);
        }
    }

    private synchronized void flagEndAsync() {
        asyncInProgress = false;
        asyncOperation = "";
    }

    /**
     * Store codes 1, 2 and 4 to 8 are matched by number. Any code not listed, for example 42,
     * gives "Unknown response 42".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception";
            case IABHELPER_BAD_RESPONSE: return "Bad response";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            default: return "Unknown response " + code;
        }
    }
}
