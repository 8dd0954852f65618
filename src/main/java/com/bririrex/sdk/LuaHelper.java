/*
 * Connects a Cocos2d-x Lua game to Android: Lua calls the public static methods, which run on the
 * UI thread, gather data (expansion file paths, device details, the app signature), encode it with
 * LuaTable and hand the string back to Lua. Every reply goes through one of the three callLua
 * methods, which post to the GL thread, call Lua, and then pass the string to log. All state is
 * static and shared by every call, and init must store the activity before any other method runs,
 * since each of them uses appActivity. The noLog flag links getBririrex to log so that one reply
 * is kept out of the log.
 */
package com.bririrex.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaHelper {

    /**
     * Request code handed to requestPermissions in checkPermission; the permission result is
     * delivered with this code.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0x001;
    /**
     * Evaluates to "/Android/obb/" on Android, where the separator is "/".
     */
    public static final String EXP_PATH = File.separator + "Android" + File.separator + "obb" + File.separator;
    /**
     * Set only by init; it is null until then, so any other call before init fails.
     */
    protected static Cocos2dxActivity appActivity;
    /**
     * Version string used both in the obb file names and as the versionCode value reported to Lua.
     */
    protected static String EXPANSION_VERSION_CODE = "28";
    /**
     * One-shot flag: set to true, it hides exactly the next message passed to log, then clears
     * itself. getBririrex and GameSDKProxy.sgLoginSuccess set it.
     */
    static boolean noLog;

    public static void init(Cocos2dxActivity activity) {
        appActivity = activity;
    }

    // main 表示Main obb文件, patch 表示Patch obb文件
    public static String getExpansionAPKFileName(boolean bMainFile, String expansionVersion) {
        // Example: bMainFile true, version "28", package com.example.game gives
        // "main.28.com.example.game.obb"; with false it begins with "patch." instead.
        String strMainOrPatch = bMainFile ? "main." : "patch.";
        // getPackageName() Returns the full application package name for this
        // context.
        return strMainOrPatch + expansionVersion + "." + appActivity.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(String fileName) {
        // Joins the obb folder of this package and the file name, giving "<storage
        // root>/Android/obb/<package>/<fileName>".
        return getSaveFilePath() + File.separator + fileName;
    }

    public static String getSaveFilePath() {
        // getExternalStorageDirectory 获取SDCard root目录
        return Environment.getExternalStorageDirectory().toString() + EXP_PATH + appActivity.getPackageName();
    }

    /**
     * 获取Expansion main和patch的本地存储路径
     */
    public static void getExpansionPath(final String params, final int handler) {
        // The params string is parsed only for validation; if it is not valid JSON, the handler
        // is answered with an empty table, and so released.
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    LuaTable luaTable = new LuaTable();
                    // Main and patch paths both use the same EXPANSION_VERSION_CODE, so they
                    // differ only in their "main." or "patch." prefix.
                    luaTable.add("versionCode", EXPANSION_VERSION_CODE);
                    luaTable.add("main", generateSaveFileName(getExpansionAPKFileName(true, EXPANSION_VERSION_CODE)));
                    luaTable.add("patch", generateSaveFileName(getExpansionAPKFileName(false, EXPANSION_VERSION_CODE)));
                    // This call also releases the handler, so Lua gets exactly one reply per
                    // getExpansionPath call.
                    callLuaFunctionWithString(luaTable.toString(), handler);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callLuaFunctionWithString(new LuaTable().toString(), handler);
                }
            }
        });
    }

    /**
     * 加载手机信息
     */
    public static void loadPhoneInfo() {
        appActivity.runOnUiThread(new Runnable() {
            public void run() {
                LuaTable luaTable = new LuaTable();
                // imei and deviceId are filled by the same CommonUtil.getDeviceID call, so both
                // keys carry the same value.
                luaTable.add("imei", CommonUtil.getDeviceID(appActivity));
                luaTable.add("deviceId", CommonUtil.getDeviceID(appActivity));
                luaTable.add("mac", CommonUtil.getMacID(appActivity));
                luaTable.add("resolution", CommonUtil.getResolution(appActivity));
                luaTable.add("os", "android");
                luaTable.add("osVersion", Build.VERSION.RELEASE);
                luaTable.add("model", Build.MODEL);
                // Answered by global name rather than by handler, so Lua must define setPhoneInfos
                // and nothing needs releasing.
                callLuaGlobalFunctionWithString(luaTable.toString(),"setPhoneInfos");
            }
        });
    }

    /**
     * 回调function
     *
     * @param str
     * @param handler
     */
    public static void callLuaFunctionWithString(final String str, final int handler) {
        // Lua is only called from the GL thread, which is why the UI-thread callers hop here
        // before replying.
        appActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, str);
                // Releasing right after the call makes the handler single-use; use
                // callLuaRetainFunctionWithString when Lua must be called more than once.
                Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
                log(str);
            }
        });
    }

    /**
     * 回调一个方法但是不进行销毁
     * 回调方法应该在lua里进行一份销毁的逻辑,否则内存泄漏，又不能在java方销毁，否则后续不能再回调这个方法了
     *
     * @param str
     * @param handler
     */
    public static void callLuaRetainFunctionWithString(final String str, final int handler) {
        appActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, str);
                // The handler stays registered, so later calls can reuse it; the Lua side owns its
                // release.
                log(str);
            }
        });
    }

    /**
     * 没有handler 用名字回调
     * @param str
     * @param functionName
     */
    public static void callLuaGlobalFunctionWithString(final String str, final String functionName) {
        appActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionName, str);
                log(str);
            }
        });
    }

    /**
     * 打印日志
     *
     * @param str
     */
    protected static void log(String str) {
        // The flag is checked before the null test, so a flagged call clears it even when str is
        // null.
        if (noLog) {
            noLog = false;
        } else if (str != null) {
            Log.d("SDKHelper", str);
        }
    }

    /**
     * 获取app进程名字
     *
     * @return
     */
    private static String getAppProcessName() {
        // In an app's default process the process name is the package name, which is why
        // getBririrex uses this result as a package name.
        Context context = Cocos2dxActivity.getContext();
        //当前应用pid
        int pid = android.os.Process.myPid();
        //任务管理类
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //遍历所有运行中的进程
        List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
        // Returns an empty string when no running process matches this pid, and getBririrex then
        // finds no package and sends a table without a signature.
        for (ActivityManager.RunningAppProcessInfo info : infos)
        {
            if (info.pid == pid)    //得到当前应用
                return info.processName;//返回进程名
        }
        return "";
    }

    /**
     * 获取app签名
     *
     * @param params
     * @param handler
     */
    public static void getBririrex(final String params, final int handler) {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    //获取签名
                    String pkName = getAppProcessName();
                    // Lists every installed package together with its signatures, then scans it
                    // for the one whose name matches the process name.
                    List<PackageInfo> packages = Cocos2dxActivity.getContext().getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
                    StringBuilder builder = new StringBuilder();
                    LuaTable luaTable = new LuaTable();
                    //循环list ， 取到所需要应用appinfo
                    for (PackageInfo pack : packages) {
                        if (pack.packageName.equals(pkName)) {
                            for (Signature sign : pack.signatures) {
                                builder.append(sign.toCharsString());
                            }
                            // The value is each signature's toCharsString joined in order with no
                            // separator; a package with two signatures yields both strings end to
                            // end.
                            luaTable.add("signature", builder.toString());
                        }
                    }
                    // 签名不写入日志
                    noLog = true;
                    // noLog was set just before this is posted, so the log call that runs after
                    // the Lua callback skips this reply.
                    callLuaFunctionWithString(luaTable.toString(), handler);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // As when no package matches: a table without a signature
                    callLuaFunctionWithString(new LuaTable().toString(), handler);
                }
            }
        });
    }


    public static void CheckSignature(String pkName) {
        // Reads the first signature of the package named pkName, parses it as an X.509 certificate
        // and takes its public key string; the method returns nothing.
        getPublicKey(getSign(Cocos2dxActivity.getContext(), pkName));
    }

    /**
     * 获取签名
     *
     * @param context 上下文
     * @param pkName  包名
     * @return 签名
     */
    private static byte[] getSign(Context context, String pkName) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        StringBuilder builder = new StringBuilder();
        //循环list ， 取到所需要应用appinfo
        for (PackageInfo pack : packages) {
            String packageName = pack.packageName;
            if (packageName.equals(pkName)) {
                for (Signature sign : pack.signatures) {
                    builder.append(sign.toCharsString());
                }
                // Only the first signature is returned, even when the package has several.
                return pack.signatures[0].toByteArray();  //返回第一个签名
            }
        }
        // Reached when no installed package has the name pkName.
        return null;
    }

    /**
     * 获取签名的公钥
     *
     * @param sign 签名
     * @return 公钥
     */
    private static String getPublicKey(byte[] sign) {
        // Stays null when the bytes do not parse as a certificate, since the CertificateException
        // is caught.
        String strPublicKey = null;
        try {
            // 拿x.509格式实例
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");
            InputStream is = new ByteArrayInputStream(sign);
            //解出证书
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(is);
            strPublicKey = cert.getPublicKey().toString();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return strPublicKey;
    }


    private static void checkPermission() {
        // Runtime permission checks apply from API 23 (M); on older versions the permission is
        // granted at install, so nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (Cocos2dxActivity.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request is made only when no rationale is due; if Android says one should be
                // shown, this method requests nothing.
                if (!appActivity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {

                    appActivity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                            MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);

                }

            }

        }
    }

}
