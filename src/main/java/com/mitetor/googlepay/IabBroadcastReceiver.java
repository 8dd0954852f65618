/*
 * Calls the listener's onBroadcast for every intent received, ignoring the context and the
 * intent's contents; with a null listener it does nothing. PURCHASES_UPDATED_ACTION holds an
 * action string for callers to filter on.
 */
package com.mitetor.googlepay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public static final String PURCHASES_UPDATED_ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    private final BroadcastListener listener;

    public interface BroadcastListener {
        void onBroadcast();
    }

    public IabBroadcastReceiver(BroadcastListener l) {
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcast();
        }
    }
}
