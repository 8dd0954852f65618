/*
 * Static helpers for the SDK: network and screen checks, MD5 hashing, dialog sizing, version
 * lookup and error toasts, plus getter/setter pairs that read and write session and device values
 * through the ULUPreference held by MITETORManager. Each setter stores one key and its getter
 * reads the same key back, so the key strings in a pair must stay equal. Unset strings come back
 * as "" and unset ints as 0, while booleans fall back to the default given in each getter.
 * parseUser ties these together: it reads a login response, writes the tokens and uid into
 * preferences and returns a User carrying the verify token and uid.
 */
package com.mitetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {
    /**
     * check network
     *
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // When the service is unavailable the method returns false without a toast; the toast
        // below appears only when there is no active network or it is not connected.
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // A network that passes isConnected but whose state is not CONNECTED falls through
                // to return false, and no toast is shown for it.
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
            else{
                // The message text is looked up by resource name through ResourceUtils rather than
                // by a generated R id.
                Toast.makeText(context,context.getResources().getString(ResourceUtils.getStringId("ulu_no_network")),Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * 获取MD5
     *
     * @param sInfo
     * @return
     */
    public static String md5(String sInfo) {
        char hexDigits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'
        };

        // Hashes the bytes of sInfo in the platform default charset, so the same text can hash
        // differently where the default charset differs; a null input throws inside the try and
        // the method returns null.
        try {
            byte[] strTemp = sInfo.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            // MD5 yields 16 bytes, so the result is 32 uppercase hex characters.
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int before the shift, but the 0xf mask keeps only
                // the high nibble. For byte 0xA7 (-89) the shift and mask give 10, which is 'A',
                // and the low nibble gives '7'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Get the height of the status bar
     *
     * @param activity
     * @return
     */
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        try {
            // Reads the platform's internal status_bar_height dimension id by reflection and
            // converts it to pixels; any failure, such as a missing class or field, is printed and
            // 0 is returned.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = (Integer) field.get(obj);
            statusBarHeight = activity.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * 根据手机的分辨率dp(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to the nearest pixel: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Sizes the dialog window from design dimensions, scaling width by ScreenAdapter.layoutScale
     * and height by ScreenAdapter.scaleFactor, so the two axes can use different factors.
     */
    public static void setDialogSize(Dialog dialog, Activity activity, int designHeight, int designWidth) {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        Window dialogWindow = dialog.getWindow();
        // Clearing the decor padding lets the content fill the computed size instead of being
        // inset by the default window padding.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        // View.setBackground exists only from API 16, so older devices keep the default window
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            dialogWindow.getDecorView().setBackground(activity.getResources().getDrawable(ResourceUtils.getDrawableId("ulu_tob_bg")));
        }
        params.width = (int) (designWidth * ScreenAdapter.layoutScale);
        params.height = (int) (designHeight * ScreenAdapter.scaleFactor);
        // The changed attributes take effect only when written back with setAttributes.
        dialog.getWindow().setAttributes(params);

    }

    public static void setAccessToken(String value) {
        MITETORManager.getInstance().getULUPreference().putString("access_token", value);
    }

    public static String getAccessToken() {
        return MITETORManager.getInstance().getULUPreference().getString("access_token");
    }

    public static void setVerifyToken(String value) {
        MITETORManager.getInstance().getULUPreference().putString("verifyToken", value);
    }

    public static String getVerifyToken() {
        return MITETORManager.getInstance().getULUPreference().getString("verifyToken");
    }

    public static void setGuid(String value) {
        MITETORManager.getInstance().getULUPreference().putString("guid", value);
    }

    public static String getGuid() {
        return MITETORManager.getInstance().getULUPreference().getString("guid");
    }

    public static void setClientId(String value) {
        // The key "clentId" is shared with getClientId; changing its spelling in one place stops
        // previously stored values from being read.
        MITETORManager.getInstance().getULUPreference().putString("clentId", value);
    }

    public static String getClientId() {
        return MITETORManager.getInstance().getULUPreference().getString("clentId");
    }

    public static void setUid(String value) {
        MITETORManager.getInstance().getULUPreference().putString("uid", value);
    }

    public static String getUid() {
        return MITETORManager.getInstance().getULUPreference().getString("uid");
    }

    public static void setBinded(boolean value) {
        MITETORManager.getInstance().getULUPreference().putBoolean("isBinded", value);
    }

    public static boolean isBinded() {
        // Defaults to true when nothing has been stored.
        return MITETORManager.getInstance().getULUPreference().getBoolean("isBinded", true);
    }

    public static void setRefreshToken(String value) {
        MITETORManager.getInstance().getULUPreference().putString("refreshToken", value);
    }

    public static String getRefreshToken() {
        return MITETORManager.getInstance().getULUPreference().getString("refreshToken");
    }

    public static void setExpiresIn(String value) {
        MITETORManager.getInstance().getULUPreference().putString("expiresIn", value);
    }

    public static String getExpiresIn() {
        return MITETORManager.getInstance().getULUPreference().getString("expiresIn");
    }


    public static void setRegisterType(int value) {
        MITETORManager.getInstance().getULUPreference().putInt("regiestType", value);
    }

    public static int getRegisterType() {
        // Returns 0 when no type has been stored.
        return MITETORManager.getInstance().getULUPreference().getInt("regiestType");
    }


    /**
     * Reads the "data" object of the response, stores the access, verify and refresh tokens, the
     * expiry and the uid in preferences, and returns a User whose token is the verify token. If
     * "data" is missing, getJSONObject throws before anything is stored. Missing fields inside it
     * become empty strings.
     */
    public static User parseUser(int type, JSONObject json) throws JSONException {
        User user = new User();
        JSONObject dataObject = json.getJSONObject("data");
        String access_token = JsonUtils.getStringOrDefault(dataObject, "access_token", "");
        String verify_token = JsonUtils.getStringOrDefault(dataObject, "verify_token", "");
        String refresh_token = JsonUtils.getStringOrDefault(dataObject, "refresh_token", "");
        String expires_in = JsonUtils.getStringOrDefault(dataObject, "expires_in", "");

        SdkUtils.setAccessToken(access_token);
        SdkUtils.setVerifyToken(verify_token);
        // Keeps the save time alongside the expiry: an expires_in of "3600" is stored as "3600_"
        // followed by the current epoch milliseconds, and a missing value as "_" plus the
        // milliseconds.
        SdkUtils.setExpiresIn(expires_in + "_" + System.currentTimeMillis());
        SdkUtils.setRefreshToken(refresh_token);
        user.setToken(verify_token);
        String uid = JsonUtils.getStringOrDefault(dataObject, "uid", "");
        user.setUid(uid);
        SdkUtils.setUid(uid);

        return user;

    }


    public static void setAllow(boolean value) {
        MITETORManager.getInstance().getULUPreference().putBoolean("isAllow", value);
    }

    public static boolean isAllow() {
        // Defaults to true when unset.
        return MITETORManager.getInstance().getULUPreference().getBoolean("isAllow", true);
    }


    public static void setImsi(String value) {
        MITETORManager.getInstance().getULUPreference().putString("imsi", value);
    }

    public static String getImsi() {
        return MITETORManager.getInstance().getULUPreference().getString("imsi");
    }


    public static void setImei(String value) {
        MITETORManager.getInstance().getULUPreference().putString("imei", value);
    }

    public static String getImei() {
        return MITETORManager.getInstance().getULUPreference().getString("imei");
    }

    public static void setEnterUserCenter(boolean value) {
        MITETORManager.getInstance().getULUPreference().putBoolean("isEnterUserCenter", value);
    }

    public static boolean isEnterUserCenter() {
        // Defaults to false when unset.
        return MITETORManager.getInstance().getULUPreference().getBoolean("isEnterUserCenter", false);
    }


    public static void setAccessId(String value) {
        MITETORManager.getInstance().getULUPreference().putString("accessId", value);
    }

    public static String getAccessId() {
        return MITETORManager.getInstance().getULUPreference().getString("accessId");
    }

    /**
     * Returns the SDK's own version from SdkConfig when isSystem is true, otherwise the host app's
     * versionName from its package info. If the package lookup fails, the stack trace is printed
     * and "" is returned.
     */
    public static String getVersionName(Context context, boolean isSystem) {

        String versionName = "";
        if (isSystem) {
            versionName = SdkConfig.VERSION_NAME;
        } else {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    public static void setUluRole(ULURole role) {
        // Stores the role's toString text, and getUluRole returns that text rather than a ULURole;
        // a null role throws before anything is written.
        MITETORManager.getInstance().getULUPreference().putString("uluRole", role.toString());
    }

    public static String getUluRole() {
        return MITETORManager.getInstance().getULUPreference().getString("uluRole");
    }


    public static void setAccountPwd(String value) {
        MITETORManager.getInstance().getULUPreference().putString("AccountPwd", value);
    }

    public static String getAccountPwd() {
        return MITETORManager.getInstance().getULUPreference().getString("AccountPwd");
    }


    /**
     * Maps a server error code to a localized message, shows it as a short toast and returns it.
     * Codes 40509 and 40514 share the bind message, and 40005 and 40008 share the empty-password
     * message.
     */
    public static String showErrorMessage(int errorCode, Context context) {
        String message = "";
        switch (errorCode) {
            case 40509:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_account_bind"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            case 40510:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_no_code"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            case 40511:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_code_failure"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            case 40512:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_last_one_binder"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            case 40005:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_user_password_null"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            case 40003:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_user_regiested"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;

            case 40002:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_invalid_mail"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            case 40004:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_null_mail"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            case 40514:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_account_bind"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            case 40300:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_not_resend_email"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            case 40008:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_user_password_null"));
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            // Any code not matched above is reported with the no-network message.
            default:
                message = context.getResources().getString(ResourceUtils.getStringId("ulu_no_network"));
                Toast.makeText(
                        context,
                        message, Toast.LENGTH_SHORT)
                        .show();
                break;
        }
        return message;
    }

    public static boolean isLargeScreen(Context c) {
        // Masks out the size bits of screenLayout; LARGE and XLARGE have higher values than SMALL
        // and NORMAL, so both count as large.
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isOld() {
        return MITETORManager.getInstance().getULUPreference().getBoolean("isOld", false);
    }

    public static void setOld(boolean isOld) {
        MITETORManager.getInstance().getULUPreference().putBoolean("isOld", isOld);
    }

    public static void setScreen(int value) {
        MITETORManager.getInstance().getULUPreference().putInt("screen", value);
    }

    public static int getScreen() {
        // Returns 0 when unset.
        return MITETORManager.getInstance().getULUPreference().getInt("screen");
    }


}
