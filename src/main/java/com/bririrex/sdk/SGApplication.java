/*
 * Starts AppsFlyer attribution when the application process is created, taking the dev key from
 * the manifest meta-data entry "af_dev_key". The listener passed to init only writes conversion
 * and attribution data, and any errors, to the debug log.
 */
package com.bririrex.sdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class SGApplication extends Application{

    public static final String TAG = "SGApplication-google";

    @Override
    public void onCreate() {
        super.onCreate();

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // Each attribute is logged as "attribute: name = value", one line per key.
                for (String attrName : conversionData.keySet())
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };
        // Stays empty when the package lookup throws, and init then receives an empty key.
        String afDevKey ="";
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString gives null when the manifest has no "af_dev_key" entry, and that
            // null is passed to init.
            afDevKey = applicationInfo.metaData.getString("af_dev_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // init comes before startTracking so the key and listener are in place when tracking
        // starts; debug logging is switched on for every launch.
        AppsFlyerLib.getInstance().init(afDevKey, conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);

        AppsFlyerLib.getInstance().setDebugLog(true);
    }
}
