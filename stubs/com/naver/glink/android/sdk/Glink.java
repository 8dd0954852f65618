// Stand-in for the Naver cafe SDK (not served here): each call is logged under TAG.
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.util.Log;

public class Glink {
    public static final String TAG = "Glink";

    public static void init(Activity activity, String clientId, String clientSecret, int cafeId) {
        Log.i(TAG, "init " + clientId + " " + cafeId);
    }

    /**
     * Only logs, unlike the SDK, whose startHome opens its cafe home screen.
     */
    public static void startHome(Activity activity) {
        Log.i(TAG, "startHome");
    }

    public static void syncGameUserId(Activity activity, String gameUserId) {
        Log.i(TAG, "syncGameUserId " + gameUserId);
    }

    public static void setUseVideoRecord(Activity activity, boolean use) {
        Log.i(TAG, "setUseVideoRecord " + use);
    }

    public static void setUseScreenshot(Activity activity, boolean use) {
        Log.i(TAG, "setUseScreenshot " + use);
    }
}
