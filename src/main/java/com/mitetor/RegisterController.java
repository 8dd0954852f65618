/*
 * Registers an account with the SDK server. submitRegister builds a JSON body from the credentials
 * and device details, and postRegisterRequest posts it to the register endpoint on a background
 * task. On a 200 status the handler logs a Facebook registration event, reports the parsed user to
 * the listener and closes the activity; other outcomes mostly show a toast. The handler reads the
 * controller's fields when the response arrives, so they must stay unchanged while a request is
 * pending.
 */
package com.mitetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterController {

    private LoadingDialog loadingDialog;
    private Activity activity;
    private ULULoginListener registerListener;
    private JSONObject result;
    private String requestBody;
    private int registerType;
    private String imei = "";
    private String imsi = "";
    private Dialog registerDialog;
    /**
     * Holds the status of the previous response, starting at 0, and the empty-response toast reads
     * it before any new status is parsed.
     */
    private int status;

    public RegisterController(LoadingDialog loadingDialog, Activity activity) {
        this.loadingDialog = loadingDialog;
        this.activity = activity;
    }

    public void submitRegister(ULULoginListener listener,
                               int type,
                               String userName,
                               String userPass,
                               Dialog registerDialog) {
        this.registerDialog = registerDialog;
        this.registerListener = listener;
        // Unlike the login path, this stores the account pair and digests the password for every
        // type, even when the user name is empty.
        SdkUtils.setAccountPwd(userName+"&"+userPass);
        String pwd = SdkUtils.md5(userPass);
        registerType = type;

        String deviceId = SdkUtils.getGuid();
        String clientId = SdkUtils.getClientId();
        String channelId = DeviceInfo.getMetaData(activity, "channel_id");
        String registerIp = DeviceInfo.getIpAddress(activity);
        String deviceName = Build.DEVICE;
        String sysVersion = Build.VERSION.RELEASE;
        imei = SdkUtils.getImei();

        imsi = SdkUtils.getImsi();

        String screenSize = DeviceInfo.getScreenSize(activity);
        String dpi = "" + activity.getResources().getDisplayMetrics().densityDpi;
        String language = DeviceInfo.getLanguage(activity);
        JSONObject json = new JSONObject();
        try {
            // The digest is sent only when a user name is given.
            if (!TextUtils.isEmpty(userName)) {
                json.put("mail", userName);
                json.put("password", pwd);
            }
            json.put("register_type", type);
            // The saved register type is what the login handler later branches on.
            SdkUtils.setRegisterType(type);
            json.put("device_id", deviceId);
            json.put("client_id", clientId);
            json.put("channel_id", channelId);
            json.put("register_ip", registerIp);
            json.put("platform", "1");
            json.put("device_name", deviceName);
            json.put("sys_version", sysVersion);
            json.put("imei", imei);
            json.put("imsi", imsi);
            json.put("screen_size", screenSize);
            json.put("dpi", dpi);
            json.put("sdk_version", SdkUtils.getVersionName(activity, true));
            json.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestBody = json.toString();
        postRegisterRequest();
    }

    @SuppressLint("StaticFieldLeak")
    public void postRegisterRequest() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();

            }

            @Override
            protected String doInBackground(String... string) {

                return sendRequest(string);
            }

            protected String sendRequest(String... string) {
                String url = HttpUtils.registerUrl;

                return HttpUtils.sendJsonPost(string[0], url);
            }

            @Override
            protected void onPostExecute(String value) {
                handleResponse(value);
            }

            protected void handleResponse(String value) {
                super.onPostExecute(value);
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(value)) {
                    // The status shown here is left over from the previous response, or 0 on the
                    // first request, and the listener is not told of the failure.
                    Toast.makeText(activity, SdkUtils.showErrorMessage(status, activity),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    result = new JSONObject(value);
                    status = JsonUtils.getIntOrDefault(result, "status", 0);
                    if (status == 200) {
                        Bundle params = new Bundle();
                        params.putString("fb_mobile_complete_registration",
                                "REGISTRATION_METHOD");
                        // The bundle uses the event name as its key, with a fixed text value.
                        AppEventsLogger.newLogger(activity).logEvent("fb_mobile_complete_registration", params);
                        registerListener.onLoginSuccess(
                                SdkUtils.parseUser(registerType, result));
                        // The activity finishes before the dialog is dismissed; only type 2
                        // dismisses a dialog, so registerDialog may be null for other types.
                        activity.finish();
                        if(registerType==2){
                            registerDialog.dismiss();
                        }
                    } else {
                        // A non-200 status is shown only as a toast; the listener gets no failure
                        // call.
                        Toast.makeText(activity, SdkUtils.showErrorMessage(status, activity),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only a body that is not JSON reaches the listener's failure callback,
                    // carrying the parser's message.
                    registerListener.onLoginFail(e.getMessage());
                }
            }
        }.execute(requestBody);
    }
}
