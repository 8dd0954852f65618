/*
 * Connects a Cocos2d-x Lua game to the MITETOR account and payment SDK, AppsFlyer event tracking
 * and the Naver cafe (Glink) SDK through static methods. The host activity forwards its lifecycle
 * calls here. onCreate must run first, because it stores the activity in sAppActivity, which the
 * lifecycle forwards and the UI-thread calls dereference. Calls from Lua pass a JSON string, which
 * is parsed on the UI thread and used to call the SDK. SDK listeners answer Lua with a LuaTable in
 * string form, sent either to a fixed global function name or to a function id kept in one of the
 * static handler fields. The product SKUs and their prices are shared state: getPayInfo and
 * queryPurchase fill them, and login clears them.
 */
package com.bririrex.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;
import com.naver.glink.android.sdk.Glink;
import com.mitetor.ULUInitListener;
import com.mitetor.ULULoginListener;
import com.mitetor.ULULogoutListener;
import com.mitetor.ULUOrder;
import com.mitetor.ULUPayListenter;
import com.mitetor.ULUQueryProductListener;
import com.mitetor.ULURole;
import com.mitetor.MITETORManager;
import com.mitetor.User;
import com.mitetor.googlepay.SkuDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSDKProxy {
    public static final String TAG = "GameSDKProxy";
    /**
     * Lua function ids received as functionId. Results for pay, switch account, exit and
     * permission checks are delivered to the stored id, and several senders reset it to 0 after
     * delivering.
     */
    private static int loginCallBackHandler; //登陆回调
    private static int payCallBackHandler; //支付回调
    private static int exitCallBackHandler; //退出游戏回调
    private static int switchAccountCallBackHandler; //切换账号回调
    private static int permissionCallBackHandler; //权限回调
    private static int userId;
    private static Activity sAppActivity;
    /**
     * SKUs requested by getPayInfo, kept in request order. Each getPayInfo call appends to this
     * list, and only the start of login empties it, so entries from earlier calls stay until the
     * next login.
     */
    private static final ArrayList<String> products = new ArrayList<>();
    /**
     * Maps each SKU to the price string the store returned for it. queryPurchase only adds or
     * overwrites entries, and login empties the map.
     */
    private static final HashMap<String, String> productPrices = new HashMap<>();

    /**
     * Values written under the "code" key of the reply tables sent to Lua.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;
    public static final int CODE_CANCEL = 2;
    public static final int CODE_WAIT = 4;

    private static final int REQUEST_PRE_SET = 2014;

    public static void onNewIntent(Intent intent) {
    }

    public static void onRestart(Activity activity) {
    }

    /**
     * Must run before any call here that uses sAppActivity. It also stores two Cocos2d-x boolean
     * preferences and records an open_game event with no parameters.
     */
    public static void onCreate(Activity activity) {
        sAppActivity = activity;
        Cocos2dxHelper.setBoolForKey("support_back", true);
        Cocos2dxHelper.setBoolForKey("support_account_center", false);
        MITETORManager.getInstance().ULUOnCreat(sAppActivity);
        Map eventValue = new HashMap();
        AppsFlyerLib.getInstance().trackEvent(sAppActivity, "open_game", eventValue);
        // cafe init
        Glink.init(activity, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", 0);

    }

    /**
     * The lifecycle forwards pass the activity stored by onCreate to the SDK, not their own
     * argument.
     */
    public static void onStart(Activity activity) {
        MITETORManager.getInstance().ULUOnStart(sAppActivity);
    }

    public static void onResume(Activity activity) {
        MITETORManager.getInstance().ULUOnResume(sAppActivity);
    }

    public static void onPause(Activity activity) {
        MITETORManager.getInstance().ULUOnPause(sAppActivity);
    }

    public static void onStop(Activity activity) {
        MITETORManager.getInstance().ULUOnStop(sAppActivity);
    }

    public static void onDestroy(Activity activity) {
        MITETORManager.getInstance().ULUOnDestory(sAppActivity);
    }

    public static void onActivityResult(Activity activity,
                                        int requestCode, int resultCode, Intent data) {
        // Results for REQUEST_PRE_SET from gotoSetting arrive here as well; they are the game's
        // own, so they are kept from the SDK.
        if (requestCode != REQUEST_PRE_SET) {
            MITETORManager.getInstance().ULUOnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Passes the given context rather than sAppActivity, so it works even before onCreate has
     * stored the activity.
     */
    public static void attachBaseContext(Context context) {
        MITETORManager.getInstance().ULUattachBaseContext(context);
    }

    /**
     * Encodes the string's bytes, in the platform default charset, as Base64 without line breaks;
     * for example "abc" gives "YWJj".
     */
    public static String getBase64(String in) {
        return new String(Base64.encode(in.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Reads gameId, signKey and debugMode from the JSON params, but passes only gameId to the SDK.
     * A missing key among the three throws JSONException, which is reported as an init failure. In
     * every case Lua hears back through the global onInitResult.
     */
    public static void initSDK(final String params, int uuid) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject o = new JSONObject(params);
                    final String gameId = o.getString("gameId");
                    String signkey = o.getString("signKey");
                    int debugMode = o.getInt("debugMode");
                    MITETORManager.getInstance().init(sAppActivity, gameId, new ULUInitListener() {
                        @Override
                        public void onInitSuccess() {
                            sgInitSuccess();
                            Map eventValue = new HashMap();
                            AppsFlyerLib.getInstance().trackEvent(sAppActivity, "loading_start", eventValue);

                        }

                        @Override
                        public void onInitFail(String msg) {
                            sgInitFail();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    sgInitFail();
                }
            }
        });
    }

    /**
     * Clears the cached SKUs and prices before opening the SDK login, so pay info must be
     * requested again after each login. The result goes to the global onLoginResult, not to the
     * stored handler id.
     */
    public static void login(final String params, int functionId) {
        loginCallBackHandler = functionId;
        // One empty parameter map is shared by the invite_loginsdk and loading_complete events.
        final Map eventValue = new HashMap();
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameSDKProxy.products.clear();
                GameSDKProxy.productPrices.clear();
                AppsFlyerLib.getInstance().trackEvent(sAppActivity, "invite_loginsdk", eventValue);

                MITETORManager.getInstance().login(new ULULoginListener() {
                    @Override
                    public void onLoginSuccess(User user) {
                        String uid = user.getUid();
                        String token = user.getToken();
                        String nickName = "";
                        Log.d("uid ============ ", uid);
                        // The token is a secret, so only its length is logged
                        Log.d("token ============ ", "length " + token.length());
                        sgLoginSuccess(token, uid, nickName);
                        AppsFlyerLib.getInstance().trackEvent(sAppActivity, "loading_complete", eventValue);
                    }

                    @Override
                    public void onLoginFail(String msg) {
                        sgLoginFail();
                    }
                });
            }
        });
    }

    //内置的登出方法
    public static void logout(String params, int functionId) {
        // Reports a logout to Lua through onLogoutResult without calling into the SDK.
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sgLogout();
            }
        });
    }

    /**
     * The listener is installed before the center opens, and both of its outcomes call sgLogout.
     * Lua therefore receives the same success reply on onLogoutResult whether the SDK logout
     * succeeded or failed.
     */
    public static void showUserCenter(String params) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MITETORManager.getInstance().setUluLogoutListener(new ULULogoutListener() {
                    @Override
                    public void onLogoutSuccess() {
                        sgLogout();
                    }

                    @Override
                    public void onLogoutFail(String msg) {
                        sgLogout();
                    }
                });
                MITETORManager.getInstance().enterUserCenter();
            }
        });
    }

    /**
     * Pushes the current role to the SDK with the flag false, whereas submitData passes true on
     * character creation, and then opens customer service. Every listed key must be present;
     * otherwise the JSONException is only printed and neither SDK call happens.
     */
    public static void showKeFu(String params) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject o = new JSONObject(params);
                    String serverId = o.getString("serverId");
                    String serverName = o.getString("serverName");
                    String roleName = o.getString("roleName");
                    int vipLevel = o.getInt("vipLevel");
                    String roleLevel = o.getString("roleLevel");
                    String versionCode = o.getString("versionCode");
                    String roleId = o.getString("roleId");
                    ULURole roleInfo = createULURoleInfo(roleId, roleLevel, roleName, serverId, serverName, vipLevel);
                    MITETORManager.getInstance().updateRoleInfo(false, roleInfo);
                    MITETORManager.getInstance().openCustomerService();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the SDK role object from game values. showKeFu and submitData's character-creation
     * case use it, while pay builds its own role with only id, name and server fields.
     */
    public static ULURole createULURoleInfo(String roleId, String roleLevel, String roleName, String serverId, String serverName, int vipLevel) {
        ULURole roleInfo = new ULURole();
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setRoleName(roleName);
        roleInfo.setServerId(serverId);
        roleInfo.setServerName(serverName);
        roleInfo.setVipLevel(vipLevel);
        roleInfo.setRoleId(roleId);
        return roleInfo;
    }

    /**
     * Opens the same user center as showUserCenter, but installs a listener that reports to
     * switchAccountCallBackHandler. A logout success becomes a switch success, and a logout
     * failure becomes a switch failure.
     */
    public static void switchAccount(String params, int functionId) {
        switchAccountCallBackHandler = functionId;
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MITETORManager.getInstance().setUluLogoutListener(new ULULogoutListener() {
                    @Override
                    public void onLogoutSuccess() {
                        sgSwitchAccountSuccess();
                    }

                    @Override
                    public void onLogoutFail(String msg) {
                        sgSwitchAccountFail();
                    }
                });
                MITETORManager.getInstance().enterUserCenter();
            }
        });
    }

    /**
     * Every key read below must be present, because a missing one throws JSONException and ends in
     * sgPayFail.
     */
    public static void pay(final String params, int functionId) {
        payCallBackHandler = functionId;
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject o = new JSONObject(params);
                    String productName = o.getString("productName");
                    String productId = o.getString("productId");
                    String serverId = o.getString("serverId");
                    String serverName = o.getString("serverName");
                    String roleId = o.getString("roleId");
                    String roleName = o.getString("roleName");
                    String vipLevel = o.getString("vipLevel");
                    int roleLevel = o.getInt("roleLevel");
                    String unionName = o.getString("unionName");
                    int amount = o.getInt("amount");
                    int currency = o.getInt("currency");
                    String notifyUrl = o.getString("notifyUrl");
                    String extrasParams = o.getString("extInfo");
                    String levelId = o.getString("levelId");
                    // amount is in hundredths of the price, so 499 becomes 4.99. This value is
                    // used both as the order price and as the reported purchase revenue.
                    double price = (double) amount / 100;
                    // The client order id is the role id, a dash and the current time in
                    // milliseconds; for example, role 1001 gives "1001-" followed by the
                    // millisecond count.
                    String orderId = roleId + "-" + System.currentTimeMillis();


                    ULUOrder orderInfo = new ULUOrder();
                    orderInfo.setExtrasParams(extrasParams);
                    orderInfo.setProductId(productId);
                    orderInfo.setProductName(productName);
                    orderInfo.setProductPrice(price);
                    orderInfo.setCpOrderId(orderId);

                    ULURole roleInfo = new ULURole();
                    roleInfo.setRoleId(roleId);
                    roleInfo.setRoleName(roleName);
                    roleInfo.setServerName(serverName);
                    roleInfo.setServerId(serverId);
                    Log.d("productId ============ ", productId);

                    // Hands the order to the SDK's Google Play flow. The reply goes to whatever id
                    // payCallBackHandler holds when the listener fires, so a second pay call made
                    // before the first finishes changes where both replies go.
                    MITETORManager.getInstance().uluGooglePay(orderInfo, roleInfo, new ULUPayListenter() {
                        @Override
                        public void onPaySuccess(String result, String detail) {
                            Map<String, Object> eventValue_pay = new HashMap<String, Object>();
                            // Revenue is the price computed above, with the currency fixed as USD.
                            eventValue_pay.put(AFInAppEventParameterName.REVENUE, price);
                            eventValue_pay.put(AFInAppEventParameterName.CURRENCY, "USD");

                            AppsFlyerLib.getInstance().trackEvent(sAppActivity, "af_purchase", eventValue_pay);

                            sgPaySuccess();
                        }

                        @Override
                        public void onPayFail(String msg, String detail) {
                            sgPayFail();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    sgPayFail();
                }
            }
        });
    }

    /**
     * Expects "products" to hold JSON array text such as "[\"sku_a\",\"sku_b\"]", and appends each
     * element to products before querying the store. A parse error only prints the stack trace, so
     * Lua then gets no onUpdatePayInfoResult.
     */
    public static void getPayInfo(final String params) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject o = new JSONObject(params);
                    String productsJson = o.getString("products");
                    JSONArray array = new JSONArray(productsJson);
                    for (int i = 0; i < array.length(); i++) {
                        products.add(array.getString(i));
                    }
                    queryPurchase();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 请求商品信息列表
     */
    private static void queryPurchase() {
        // Queries the store for every SKU in products. The Lua reply is sent on both success and
        // failure; after a failure it carries only the prices kept from earlier queries since the
        // last login.
        MITETORManager.getInstance().queryProductInfo(products, new ULUQueryProductListener() {
            @Override
            public void onQuerySuccess(Map<String, SkuDetails> skuDetailsMap) {
                //查询得到的结果
                for (int i = 0; i < products.size(); i++) {
                    // SKUs missing from the store's answer are skipped, so each one keeps any
                    // earlier price or stays out of the reply.
                    String sku = products.get(i);
                    SkuDetails skuDetails = skuDetailsMap.get(sku);
                    if (skuDetails != null) {
                        String skuPrice = skuDetails.getPrice();
                        productPrices.put(sku, skuPrice);
                    }
                }
                sgUpdatePayInfo();

            }

            @Override
            public void onQueryFail(String msg) {
                sgUpdatePayInfo();
            }
        });
    }

    /**
     * Shows a confirm dialog. Cancelling replies code 1 to functionId. Confirming replies
     * CODE_SUCCESS first and only then ends the process, so Lua gets the reply before the kill.
     * The id is also stored in exitCallBackHandler for sgExit.
     */
    public static void onBackPressed(String str, int functionId) {
        exitCallBackHandler = functionId;

        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(sAppActivity);
                builder.setTitle("提示");
                builder.setMessage("确定是否退出游戏？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        LuaTable l_table = new LuaTable();
                        l_table.add("code", 1);
                        l_table.add("msg", "取消退出游戏");
                        LuaHelper.callLuaFunctionWithString(l_table.toString(), functionId);
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LuaTable l_table = new LuaTable();
                        l_table.add("code", CODE_SUCCESS);
                        l_table.add("msg", "Android退出游戏");
                        LuaHelper.callLuaFunctionWithString(l_table.toString(), functionId);
                        android.os.Process.killProcess(android.os.Process.myPid());    //获取PID
                        System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
                    }
                });
                builder.create().show();
            }
        });

    }

    private static void realName() {
    }

    private static void tip(final String message) {
    }

    /**
     * Opens the cafe home, links it to the given id (submitData passes the role id) and enables
     * cafe video recording and screenshots. It does not post to the UI thread itself; submitData
     * calls it from there.
     */
    public static void cafeSDKShowAndSet(String id) {

        Glink.startHome(sAppActivity);
        Glink.syncGameUserId(sAppActivity, id);
        //是否使用视频录制功能
        //是否使用截屏功能
        Glink.setUseVideoRecord(sAppActivity, true);
        Glink.setUseScreenshot(sAppActivity, true);

    }

    /**
     * Every listed key must be present; otherwise the JSONException is printed and nothing is
     * tracked. stateTag is optional and defaults to -1, which falls to the default branch and
     * records nothing.
     */
    public static void submitData(final String params) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject o = new JSONObject(params);
                    String serverId = o.getString("serverId");
                    String serverName = o.getString("serverName");
                    String roleId = o.getString("roleId");
                    String roleName = o.getString("roleName");
                    int vipLevel = o.getInt("vipLevel");
                    String roleLevel = o.getString("roleLevel");
                    String userId = o.getString("userId");
                    String unionName = o.getString("unionName");
                    int createTime = o.getInt("createTime");
                    int money = o.getInt("money");
                    String payPrice = o.getString("payPrice");
                    String language = o.getString("language");
                    int stateTag = -1;

                    if (o.has("stateTag")) {
                        stateTag = o.getInt("stateTag");
                    }

                    ULURole roleInfo;

                    Map eventValue = new HashMap();
                    String str = "";

                    // Most tags set an AppsFlyer event name in str, which is recorded after the
                    // switch. Some cases record a fixed event directly, and cases 0 and 1 do both.
                    // Tags 2, 5, 6 and 7, and any unknown tag, record nothing.
                    switch (stateTag) {
                        // Character creation: the SDK gets the role with the flag true, then
                        // account_registration is tracked here and create_character after the
                        // switch.
                        case 0:
                            roleInfo = createULURoleInfo(roleId, roleLevel, roleName, serverId, serverName, vipLevel);
                            MITETORManager.getInstance().updateRoleInfo(true, roleInfo);
                            str = "create_character";
                            AppsFlyerLib.getInstance().trackEvent(sAppActivity, "account_registration", eventValue);
                            break;
                        case 1:
                            str = "enterinstance";
                            AppsFlyerLib.getInstance().trackEvent(sAppActivity, "login_complete", eventValue);

                            // The cafe opens only when language is "kr", compared
                            // case-insensitively, with the role id as the cafe user id.
                            if ("kr".equalsIgnoreCase(language)) {
                                cafeSDKShowAndSet(roleId);
                            }
                            break;
                        case 2:
                            break;
                        // The level-up event is named from roleLevel; for example, "25" gives
                        // level_25.
                        case 3:
                            //RoleUpgradeEvent
                            str = "level_" + roleLevel;
                            break;
                        // payPrice is used as text, so "4.99" gives 4.99_gems.
                        case 4:
                            //在商店选择钻石购买后
                            str = payPrice + "_gems";
                            break;
                        case 9:
                            //1元首购成功
                            str = "1st_" + payPrice;
                            break;
                        // Cases 10 and 11 leave str empty, so only their fixed event is recorded.
                        case 10:
                            //MONTH_CARD
                            //月卡
                            AppsFlyerLib.getInstance().trackEvent(sAppActivity, "month_card", eventValue);
                            break;
                        case 11:
                            //GIFTPACK_10
                            //新手礼包
                            AppsFlyerLib.getInstance().trackEvent(sAppActivity, "giftpack_10", eventValue);
                            break;
                        case 12:
                            //GIFTPACK_
                            //游戏内各种礼包
                            str = "giftpack_" + payPrice;
                            break;
                        // payPrice "30" gives jijin_30.
                        case 13:
                            str = "jijin_" + payPrice;
                            break;
                        case 6:
                            break;
                        case 5:
                            break;
                        case 7:
                            break;
                        // Uses the parsed int vipLevel, so 3 gives vip_3.
                        case 8:
                            //VipLevelUpEvent
                            //vip升级
                            str = "vip_" + vipLevel;
                            break;
                        default:
                            break;
                    }

                    // Only a non-empty name is sent, so each call records at most this one event
                    // in addition to any fixed event recorded in its case.
                    if (!"".equals(str) && str != null) {
                        AppsFlyerLib.getInstance().trackEvent(sAppActivity, str, eventValue);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Captures the activity's root view from its drawing cache and writes it as a PNG into the
     * app's internal files directory, named screenshot plus the current millis plus .png. Returns
     * the file URI as a string, or null if creating the file throws.
     */
    public static String screenshot(Activity activity) {
        //截屏
        View viewScr = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
        viewScr.setDrawingCacheEnabled(true);
        viewScr.buildDrawingCache(true);
        // The drawing cache is enabled only around this capture and is turned off again before
        // returning.
        Bitmap bitmap = viewScr.getDrawingCache(true);
        String filename = "screenshot" + System.currentTimeMillis() + ".png";

        String savePath = null;
        //创建图片文件
        try {
            File f = new File(activity.getFilesDir(), filename);
            f.createNewFile();
            savePath = f.toURI().toString();
            OutputStream fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        viewScr.setDrawingCacheEnabled(false);
        return savePath;
    }

    /**
     * requestCode is not checked here. Any permission result first answers the pending Lua
     * permission request, if one exists, and is then passed on to the SDK.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request is delivered with empty arrays, and is answered as not granted
        String permission = permissions.length > 0 ? permissions[0] : null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionResult(permission, true, false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permission != null) {
                // On Android 6.0 and later, a denial with no rationale to show typically means the
                // user chose not to be asked again. setting is then true, telling Lua that only
                // the system settings can grant the permission.
                permissionResult(permission, false, !sAppActivity.shouldShowRequestPermissionRationale(permission));
            } else {
                permissionResult(permission, false, false);
            }
        }

        MITETORManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Replies once per pending request: nothing is sent while permissionCallBackHandler is 0, and
     * the handler is reset to 0 after sending. setting is true only for the no-rationale denial
     * from onRequestPermissionsResult.
     */
    private static void permissionResult(String permission, boolean result, boolean setting) {
        if (permissionCallBackHandler != 0) {
            LuaTable l_table = new LuaTable();
            if (result) {
                l_table.add("code", CODE_SUCCESS);
            } else {
                l_table.add("code", CODE_FAIL);
            }
            l_table.add("setting", setting);
            Log.d(TAG, "permissionResult:" + result);
            LuaHelper.callLuaFunctionWithString(l_table.toString(), permissionCallBackHandler);
            permissionCallBackHandler = 0;
        }

    }

    /**
     * Stores functionId, then answers at once unless the OS must be asked. It reports granted
     * below Android 6.0, and for READ_PHONE_STATE on a device without telephony. If a rationale
     * should be shown, it reports denied without asking. Only the request branch defers the answer
     * to onRequestPermissionsResult.
     */
    public static void checkPermission(final String permission, int functionId) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                permissionCallBackHandler = functionId;
                Log.d(TAG, "checkPermission:" + permission);
                boolean notHasRealPhone = false;
                if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                    notHasRealPhone = !sAppActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notHasRealPhone) {
                    if (ContextCompat.checkSelfPermission(sAppActivity,
                            permission) !=
                            PackageManager.PERMISSION_GRANTED) {
                        if (sAppActivity.shouldShowRequestPermissionRationale(permission)) {
                            // 向用户解释为何需要申请该权限
                            // "Additionally it is recommended that an additional rationale message may be displayed
                            // explaining why the permission is needed if app is denied the permission."
                            // 官方建议， 当app权限被拒时，显示额外的理由解释为何需要该权限
                            // 重要提示: 不要在这里显示alert dialog， 因为这个过程是异步的。
                            // 一种有效的解决方案是设置一些状态变量， 当permission相关回调被调用是检查它们的状态，从而决定显示alert dialog与否
                            permissionResult(permission, false, false);
                        } else {
                            //没有权限且没有额外的理由解释， 向操作系统请求该权限
                            // 此函数的第三个参数requestCode， 被用来确认该请求，类似于一个确认ID， 系统会在异步回调时发送回来，类似于startActivityForResult。
                            ActivityCompat.requestPermissions(sAppActivity, new String[]{permission}, 1);
                            //onRequestPermissionsResult会被调用
                        }
                    } else {
                        // 已有权限，直接调用回调
                        permissionResult(permission, true, false);
                    }
                } else {
                    permissionResult(permission, true, false);
                }
            }
        });
    }

    /**
     * 无视权限状态， 直接请求权限
     */
    public static void requestPermissionDirect(final String permission, int functionId) {
        // Skips the granted and rationale checks, so the answer comes from
        // onRequestPermissionsResult. A permission the user has blocked from further prompts is
        // therefore reported with setting true.
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                permissionCallBackHandler = functionId;
                Log.d(TAG, "requestPermissionDirect" + permission);
                ActivityCompat.requestPermissions(sAppActivity, new String[]{permission}, 1);
            }
        });
    }

    /**
     * Opens this app's details page in the system settings. No reply is sent to Lua from here.
     */
    public static void gotoSetting(int functionId) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", sAppActivity.getPackageName(), null);
        intent.setData(uri);
        // The settings screen returns with REQUEST_PRE_SET, which onActivityResult keeps from the SDK.
        // Permission state is not re-checked here, so Lua has to call checkPermission again.
        sAppActivity.startActivityForResult(intent, REQUEST_PRE_SET);
    }

    /**
     * Init results go to the global Lua function onInitResult rather than to a stored id.
     */
    public static void sgInitSuccess() {
        LuaTable l_table = new LuaTable();
        l_table.add("code", CODE_SUCCESS);
        l_table.add("msg", "初始化成功");
        Log.d(TAG, "initSDK : 0");
        LuaHelper.callLuaGlobalFunctionWithString(l_table.toString(), "onInitResult");
    }

    public static void sgInitFail() {
        LuaTable l_table = new LuaTable();
        l_table.add("code", CODE_FAIL);
        l_table.add("msg", "初始化失败");
        LuaHelper.callLuaGlobalFunctionWithString(l_table.toString(), "onInitResult");
    }

    /**
     * 登录成功 游戏要在接收onLoginResult时向游戏服务器发送用户信息,以便游戏服务器记录用户信息
     * 游戏需要将登录成功回调中的用户账号信息传给游戏服务器
     * 登录成功后的账号如果有变化（例如点击切换账号进入登录并登录成功），不会重新走游戏的登录流程
     * account和userId是渠道账号，游戏生成游戏账号须保证渠道一致时，账号体系不能变化
     * userId为渠道账号，游戏可能需要使用这个来获取游戏账号
     */
    public static void sgLoginSuccess(String token, String account, String name) {
        // The SDK uid arrives as account and is written under both userId and account; name is
        // empty when called from login.
        LuaTable l_table = new LuaTable();
        l_table.add("code", CODE_SUCCESS);
        l_table.add("msg", "登录成功");
        l_table.add("userId", account);
        l_table.add("account", account);
        l_table.add("name", name);
        l_table.add("token", token);
        // 令牌不写入日志
        LuaHelper.noLog = true;
        LuaHelper.callLuaGlobalFunctionWithString(l_table.toString(), "onLoginResult");
    }

    /**
     * 登录失败/ 如果用户在登录中心不登录就会收到这个消息
     */
    public static void sgLoginFail() {
        LuaTable l_table = new LuaTable();
        l_table.add("code", CODE_FAIL);
        l_table.add("msg", "登录失败");
        LuaHelper.callLuaGlobalFunctionWithString(l_table.toString(), "onLoginResult");
    }

    /**
     * 支付成功 支付成功或已支付需要游戏给提示;当onPayResult接收到支付成功时游戏需要给用户发放道具/刷新用户数据等操作
     */
    public static void sgPaySuccess() {
        // The reply goes to payCallBackHandler, which is reset to 0 after a success.
        LuaTable l_table = new LuaTable();
        l_table.add("code", CODE_SUCCESS);
        l_table.add("msg", "支付成功");
        LuaHelper.callLuaFunctionWithString(l_table.toString(), payCallBackHandler);
        payCallBackHandler = 0;
    }

    public static void sgPayFail() {
        // The stored id is left in place after a failure.
        LuaTable l_table = new LuaTable();
        l_table.add("code", CODE_FAIL);
        l_table.add("msg", "支付失败");
        LuaHelper.callLuaFunctionWithString(l_table.toString(), payCallBackHandler);
    }

    /**
     * 登出 收到用户退出成功的通知后游戏显示登录界面
     */
    public static void sgLogout() {
        // Always reports success on the global onLogoutResult. The logout method and both outcomes
        // of the user-center listener end here.
        LuaTable l_table = new LuaTable();
        l_table.add("code", CODE_SUCCESS);
        l_table.add("msg", "游戏完全退出");
        LuaHelper.callLuaGlobalFunctionWithString(l_table.toString(), "onLogoutResult");
    }

    /**
     * 切换账号成功后的回调 到游戏的角色选择界面
     */
    private static void sgSwitchAccountSuccess() {
        LuaTable l_table = new LuaTable();
        l_table.add("code", CODE_SUCCESS);
        l_table.add("msg", "切换成功");
        LuaHelper.callLuaFunctionWithString(l_table.toString(), switchAccountCallBackHandler);
        // Resets the id to 0 only after a success; sgSwitchAccountFail leaves it in place.
        switchAccountCallBackHandler = 0;
    }

    /**
     * 切换账号失败后的回调
     */
    private static void sgSwitchAccountFail() {
        LuaTable l_table = new LuaTable();
        l_table.add("code", CODE_FAIL);
        l_table.add("msg", "切换失败");
        LuaHelper.callLuaFunctionWithString(l_table.toString(), switchAccountCallBackHandler);
    }

    private static void sgUpdatePayInfo() {
        // Sends one entry per stored SKU, keyed by the SKU with its price string as the value, and
        // no code field. An empty map sends an empty table.
        LuaTable l_table = new LuaTable();
        for (String sku : productPrices.keySet()) {
            l_table.add(sku, productPrices.get(sku));
        }
        LuaHelper.callLuaGlobalFunctionWithString(l_table.toString(), "onUpdatePayInfoResult");
    }

    public static void sgExit() {
        // Replies success to the id stored by onBackPressed and then resets it to 0.
        LuaTable l_table = new LuaTable();
        l_table.add("code", CODE_SUCCESS);
        l_table.add("msg", "第三方退出游戏");
        LuaHelper.callLuaFunctionWithString(l_table.toString(), exitCallBackHandler);
        exitCallBackHandler = 0;
    }
}
