/*
 * Rescales an activity's display metrics so that dp units span a fixed count along one screen
 * edge. The first call picks a reference dpi and records the application's density and font
 * scaling, then listens for system font changes. Every call divides the activity's height or width
 * in pixels by that reference and writes the result into the activity's density, scaledDensity and
 * densityDpi. Callers run it before inflating views, as UserCenterActivity does before
 * setContentView.
 */
package com.mitetor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * 屏幕适配器
 */

public class ScreenAdapter {


    //参照设备的dpi基准
    public static int baseDpi;
    public static double scaleFactor = 1;
    public static double layoutScale = 1;

    static float pixelScale;
    private static float baseDensity;

    private static float baseScaledDensity;

    public static void adaptScreen(final Activity activity, final Application application) {
        DisplayMetrics appDm = application.getResources().getDisplayMetrics();
        // Zero means the reference values were never captured, so this setup and the listener
        // registration run only on the first call that sees a nonzero application density.
        if (baseDensity == 0.0f) {
            DisplayMetrics activityDm = activity.getResources().getDisplayMetrics();
            // Both branches pick the reference dpi the same way; they differ only in which pixel
            // edge is compared with 720 and in the 0.9 layout scale for screen mode 1.
            if (SdkUtils.getScreen() != 1) {
                if (SdkUtils.isLargeScreen(activity) && activityDm.densityDpi > 300) {

                    baseDpi = 540;

                } else if (activityDm.densityDpi > 480) {

                    baseDpi = activityDm.densityDpi;

                } else {

                    baseDpi = 411;

                    if (activityDm.heightPixels <= 720) {
                        layoutScale = 0.5;
                        scaleFactor = 0.5;
                    }
                }
            } else {
                layoutScale = 0.9;
                if (SdkUtils.isLargeScreen(activity) && activityDm.densityDpi > 300) {

                    baseDpi = 540;

                } else if (activityDm.densityDpi > 480) {

                    baseDpi = activityDm.densityDpi;

                } else {
                    baseDpi = 411;
                    if (activityDm.widthPixels <= 720) {
                        layoutScale = 0.5;
                        scaleFactor = 0.5;
                    }
                }

            }


            baseDensity = appDm.density;
            //字体缩放倍数
            baseScaledDensity = appDm.scaledDensity;
            //监听系统字体设置改变后的配置信息
            application.registerComponentCallbacks(new ComponentCallbacks() {

                @Override
                public void onConfigurationChanged(Configuration configuration) {
                    //字体大小改变，Configuration.fontScale=0.85/1.0/1.15/1.3
                    //应用内字体缩放无变化 Configuration.fontScale=0.0
                    if (null != configuration && configuration.fontScale > 0) {
                        baseScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });
        }


        DisplayMetrics activityDm = activity.getResources().getDisplayMetrics();
        if (SdkUtils.getScreen() != 1) {
            // Example: 1080 px high with baseDpi 411 gives pixelScale 2.628, so targetDensity
            // below is (int) 420.4 = 420.
            pixelScale = (float) activityDm.heightPixels / baseDpi;
        } else {
            pixelScale = (float) activityDm.widthPixels / baseDpi;
        }
        // Keeps the user's font-size ratio: if scaledDensity/density was 1.15, text scales by
        // 2.628 × 1.15 ≈ 3.02 instead of 2.628.
        float fontScale = pixelScale * (baseScaledDensity / baseDensity);
        int targetDensity = (int) (160 * pixelScale);


        activityDm.density = activityDm.scaledDensity = pixelScale;

        // Replaces the value set just above, so text follows the font ratio rather than plain
        // pixelScale.
        activityDm.scaledDensity = fontScale;

        activityDm.densityDpi = targetDensity;

    }

}
