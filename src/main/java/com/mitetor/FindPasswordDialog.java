/*
 * Collects the emailed verification code and a new password, then submits them either to reset the
 * password or, when type is 1, to bind the email to the current account. showPasswordResetDialog
 * builds the non-cancellable dialog and wires its buttons; submit validates the two inputs,
 * prepareSubmission builds a JSON body with the MD5 of the password plus device details, and
 * submitForm posts it. The resend button requests a new code through one of two form-encoded calls
 * and starts a 60-second countdown only after the server answers 200. Closing returns to the
 * email-entry dialog, choosing the user-center or normal instance from the manager.
 */
package com.mitetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordDialog {

    private AlertDialog dialog;

    /**
     * Mode flag: 1 selects the bind flow (title, captcha URL and submit URL); any other value
     * selects password reset.
     */
    private int type = 0;

    private Activity activity;

    /**
     * sendButton doubles as the countdown display: while counting it shows the remaining seconds
     * and resendButton is hidden, and when the count ends the two swap back.
     */
    private TextView resendButton, sendButton;

    private ULULoginListener listener;

    // 账号
    private String requestBody, email, password;

    /**
     * Rebuilt on every resend click but started only on a 200 reply to the captcha request, so a
     * failed request leaves the buttons as they were.
     */
    private CountDownTimer countDownTimer;

    // 服务器返回结果
    private JSONObject response;

    // 服务器返回结果
    private int status;

    private LoadingDialog loadingDialog;

    /**
     * Countdown length in seconds; the timer runs for 1000 * 60 = 60000 ms and ticks once per
     * second.
     */
    private int countdownSeconds = 60; // 倒计时

    private EditText passwordInput, captchaInput;

    /**
     * Filled from SdkUtils each time a submission is prepared and sent in the request body.
     */
    private String imei = "", imsi = "";

    public FindPasswordDialog(Activity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    /**
     * The email argument is captured by the click handlers and used for both resend and submit;
     * the email field is set only once prepareSubmission runs. type and listener go into fields
     * for the submit and close paths.
     */
    public void showPasswordResetDialog(final ULULoginListener listener, final String email, int type) {
        this.type = type;
        this.listener = listener;
        ScreenAdapter.adaptScreen(activity, activity.getApplication());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(ResourceUtils.getLayoutId("ulu_find_password"), null); // 弹窗界面

        // 获取dialog控件id
        ImageView iv_dialog_close = dialogView.findViewById(ResourceUtils.getViewId("iv_dialog_close"));
        TextView tv_dialogTitle = dialogView.findViewById(ResourceUtils.getViewId("tv_dialogTitle"));
        TextView tv_commit = dialogView.findViewById(ResourceUtils.getViewId("tv_commit"));
        sendButton = dialogView.findViewById(ResourceUtils.getViewId("find_password_send"));
        resendButton = dialogView.findViewById(R.id.tv_resend);
        captchaInput = dialogView.findViewById(ResourceUtils.getViewId("verification_code"));
        passwordInput = dialogView.findViewById(ResourceUtils.getViewId("editPassword"));
        // In bind mode the title changes, and if SdkUtils.isOld() is set (by the bind-captcha
        // reply in ForgetPasswordDialog) a long toast is shown and the password hint asks for the
        // old password instead.
        if (type == 1) {
            tv_dialogTitle.setText(ResourceUtils.getStringId("ulu_bing_email"));
            if (SdkUtils.isOld()) {
                Toast.makeText(activity, ResourceUtils.getStringId("ulu_old_user_prompt"), Toast.LENGTH_LONG).show();
                passwordInput.setHint(ResourceUtils.getStringId("ulu_old_passwd"));
            }
        }
        builder.setView(dialogView);
        dialog = builder.create();
        // Neither the back key nor an outside tap closes the dialog; it leaves only through the
        // close icon or a successful submit.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        SdkUtils.setDialogSize(dialog, activity, 550, 1000);

        // 关闭弹窗
        iv_dialog_close.setOnClickListener(new View.OnClickListener() { // 关闭弹窗
            @Override
            public void onClick(View v) {
                // Goes back to the email-entry dialog, using the user-center instance when
                // SdkUtils.isEnterUserCenter() is true and the normal one otherwise; type is read
                // from the field.
                dialog.dismiss();
                if (SdkUtils.isEnterUserCenter()) {
                    MITETORManager.getInstance().getmForgetPasswordDialoUsercenter().showEmailDialog(listener, FindPasswordDialog.this.type);
                } else {
                    MITETORManager.getInstance().getmForgetPassword().showEmailDialog(listener, FindPasswordDialog.this.type);
                }
            }
        });

        // 重新发送验证码
        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) { // 接口获取验证码
                // Offline clicks do nothing, not even a toast. The timer is created before the
                // request is sent so the reply handler can start it.
                if (SdkUtils.isNetworkConnected(activity)) {
                    // 计时器
                    countDownTimer = new CountDownTimer(1000 * countdownSeconds, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) { // 计时过程

                            // Integer division truncates, so 59999 ms left shows "59"; the
                            // visibility checks change a view only when its state differs.
                            int count = (int) (millisUntilFinished / 1000);
                            if (sendButton.getVisibility() == View.GONE) {
                                sendButton.setVisibility(View.VISIBLE);
                            }
                            if (resendButton.getVisibility() == View.VISIBLE) {
                                resendButton.setVisibility(View.GONE);
                            }
                            sendButton.setText("" + count);
                        }

                        @Override
                        public void onFinish() { // 计时完毕

                            // On finish the countdown label is hidden and resend shown again, so
                            // another code can be requested.
                            if (sendButton.getVisibility() == View.VISIBLE) {
                                sendButton.setVisibility(View.GONE);
                            }
                            if (resendButton.getVisibility() == View.GONE) {
                                resendButton.setVisibility(View.VISIBLE);
                            }
                        }
                    };

                    // Bind mode also sends uid and access_token; reset mode sends only email,
                    // client_id and language. Values are concatenated into the form string as they
                    // are, without encoding.
                    if (FindPasswordDialog.this.type == 1) {
                        String params = "email=" + email + "&client_id=" + SdkUtils.getClientId() + "&uid=" + SdkUtils.getUid() + "&access_token=" + SdkUtils.getAccessToken() + "&language=" + DeviceInfo.getLanguage(activity);
                        sendBindVerificationCode(params);
                    } else {
                        String clientId = SdkUtils.getClientId();
                        String params = "email=" + email + "&client_id=" + clientId + "&language=" + DeviceInfo.getLanguage(activity);
                        sendVerificationCode(params);
                    }
                }
            }
        });

        // 提交
        tv_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SdkUtils.isNetworkConnected(activity)) {

                    // Checks the captcha first, then the password, both trimmed, so
                    // whitespace-only input counts as empty and shows a toast instead of
                    // submitting. Offline clicks are ignored.
                    if (TextUtils.isEmpty(captchaInput.getText().toString().trim())) {
                        Toast.makeText(activity, ResourceUtils.getStringId("ulu_no_verification_code"), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                        Toast.makeText(activity, ResourceUtils.getStringId("ulu_no_password"), Toast.LENGTH_SHORT).show();
                    } else {
                        prepareSubmission(email);
                    }
                }
            }
        });
    }

    /**
     * 准备提交
     */
    private void prepareSubmission(String emailAddress) {

        // Reads the captcha and password from the inputs again, keeps the plain password in a
        // field for storing after success, and sends only its MD5 hash.
        email = emailAddress;
        String uid = SdkUtils.getUid();
        String captcha = captchaInput.getText().toString().trim(); // 验证码
        password = passwordInput.getText().toString().trim();
        String md5Password = SdkUtils.md5(password);

        // 设备号
        String guid = SdkUtils.getGuid();

        // 客户端id
        String clientId = SdkUtils.getClientId();

        // 渠道号
        String channel_id = DeviceInfo.getMetaData(activity, "channel_id");

        // 注册ip
        String register_ip = DeviceInfo.getIpAddress(activity);

        // 平台
        String platform = "1";

        // 设备名称
        String deviceName = Build.DEVICE;

        // 系统版本号
        String sysVersion = Build.VERSION.RELEASE;

        // 电话 IMEI
        imei = SdkUtils.getImei();

        // 电话 IMSI
        imsi = SdkUtils.getImsi();


        // 分辩率
        String screen_size = DeviceInfo.getScreenSize(activity);

        // dpi
        String dpi = "" + activity.getResources().getDisplayMetrics().densityDpi;

        // 语言
        String language = DeviceInfo.getLanguage(activity);

        // Keys are put in this order; if a put throws, the error is printed and the body is still
        // built from the keys already added.
        JSONObject obj = new JSONObject();
        try {
            obj.put("mail", email);
            obj.put("uid", uid);
            obj.put("captcha", captcha);
            obj.put("password", md5Password);
            obj.put("device_id", guid);
            obj.put("client_id", clientId);
            obj.put("channel_id", channel_id);
            obj.put("register_ip", register_ip);
            obj.put("platform", platform);
            obj.put("device_name", deviceName);
            obj.put("sys_version", sysVersion);
            obj.put("imei", imei);
            obj.put("imsi", imsi);
            obj.put("screen_size", screen_size);
            obj.put("dpi", dpi);

            obj.put("sdk_version", SdkUtils.getVersionName(activity, true));

            obj.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Kept in a field because submitForm takes no argument and posts this string.
        requestBody = obj.toString();
        submitForm();
    }

    /**
     * 邮箱获取验证码
     */
    @SuppressLint("StaticFieldLeak")
    public void sendVerificationCode(String params) {
        // Posts the form string to the forget-password captcha URL off the UI thread, with the
        // loading dialog shown for the duration.
        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... strings) {

                return HttpUtils.post(strings[0], HttpUtils.sendForgetPwdCaptchaUrl);
            }

            // 该方法运行在UI线程中,并且运行在UI线程当中 可以对UI空间进行设置
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                loadingDialog.dismiss();
                // An empty result shows the error message for code 0; a reply without "status"
                // also defaults to 0 and goes to the failure branch.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(activity, SdkUtils.showErrorMessage(0, activity), Toast.LENGTH_SHORT).show();
                } else {

                    try {
                        response = new JSONObject(result);
                        status = JsonUtils.getIntOrDefault(response, "status", 0);

                        // 服务器返回状态
                        if (status == 200) { // 验证码发送成功
                            // countDownTimer must already exist here; the resend handler creates
                            // it before calling this method.
                            countDownTimer.start(); // 开始计时
                        } else { // 请求失败
                            ULULogger.getInstance().info(getClass().getSimpleName(), status + "");
                            Toast.makeText(activity, SdkUtils.showErrorMessage(status, activity), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON is only printed: no toast is shown and the
                        // timer does not start.
                        e.printStackTrace();
                    }

                }
            }
        }.execute(params);

    }

    /**
     * 发送数据服务器
     */
    @SuppressLint("StaticFieldLeak")
    public void submitForm() {

        // Posts the JSON body to bindEmailUrl in mode 1 or to resetPasswordUrl otherwise; type is
        // read from the field on the background thread.
        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... strings) {

                String result = "";
                if (type == 1) {
                    result = HttpUtils.sendJsonPost(strings[0], HttpUtils.bindEmailUrl);
                } else {
                    result = HttpUtils.sendJsonPost(strings[0], HttpUtils.resetPasswordUrl);
                }

                return result;

            }

            // 该方法运行在UI线程中,并且运行在UI线程当中 可以对UI空间进行设置
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                loadingDialog.dismiss();
                // Unlike the captcha calls, an empty result here shows the ulu_no_network string.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.ulu_no_network), Toast.LENGTH_SHORT).show();
                } else {

                    try {
                        response = new JSONObject(result);
                        status = JsonUtils.getIntOrDefault(response, "status", 0);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not JSON is treated as status 0 so it reaches the
                        // generic error toast below.
                        status = 0;
                    }
                    // 服务器返回状态
                    if (status == 200) { // 请求成功

                        dialog.dismiss();
                        // Stores the account as "email&password" with the plain password;
                        // ForgetPasswordDialog later splits this on "&" to compare the email.
                        SdkUtils.setAccountPwd(email + "&" + password);

                        // Bind success marks the account bound, sets register type 2 and replaces
                        // the stored uid with data.uid from the reply.
                        if (type == 1) {
                            SdkUtils.setBinded(true);
                            SdkUtils.setRegisterType(2);
                            Toast.makeText(activity, R.string.ulu_bind_success, Toast.LENGTH_SHORT).show();
                            try {
                                // If data or uid is missing, the JSONException is printed and
                                // neither the listener nor finish runs, although the bind flags
                                // are already saved.
                                SdkUtils.setUid(response.getJSONObject("data").getString("uid"));
                                if (SdkUtils.isEnterUserCenter()) {
                                    listener.onLoginSuccess(null);
                                } else {
                                    activity.finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {

                            // In the user center the reset flow ends here; otherwise the login UI
                            // opens with the same listener.
                            Toast.makeText(activity, R.string.ulu_change_success, Toast.LENGTH_SHORT).show();
                            if (SdkUtils.isEnterUserCenter()) {
                                return;
                            } else {
                                MITETORManager.getInstance().UILogin(listener);
                            }

                        }


                    } else if (status == 40517) {
                        // Status 40517 shows the old-user prompt as a long toast; every other
                        // status uses the shared error message.
                        Toast.makeText(activity, ResourceUtils.getStringId("ulu_old_user_prompt"), Toast.LENGTH_LONG).show();
                    } else { // 请求失败
                        Toast.makeText(activity, SdkUtils.showErrorMessage(status, activity), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute(requestBody);
    }

    /**
     * 绑定邮箱获取验证码
     */
    @SuppressLint("StaticFieldLeak")
    public void sendBindVerificationCode(String params) {
        // Same flow as sendVerificationCode but posts to the bind-captcha URL; the params already
        // carry uid and access_token from the resend handler.
        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... strings) {

                return HttpUtils.post(strings[0], HttpUtils.sendBindCaptchaUrl);
            }

            // 该方法运行在UI线程中,并且运行在UI线程当中 可以对UI空间进行设置
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(activity, SdkUtils.showErrorMessage(0, activity), Toast.LENGTH_SHORT).show();
                } else {

                    try {
                        response = new JSONObject(result);
                        status = JsonUtils.getIntOrDefault(response, "status", 0);

                        // 服务器返回状态
                        if (status == 200) { // 验证码发送成功
                            // A 200 starts the countdown, which needs countDownTimer to have been
                            // created by the resend click.
                            countDownTimer.start(); // 开始计时
                        } else { // 请求失败
                            ULULogger.getInstance().info(getClass().getSimpleName(), status + "");
                            Toast.makeText(activity, SdkUtils.showErrorMessage(status, activity), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute(params);
    }

    /**
     * Later dialogs and toasts use the new activity; a dialog already built stays attached to the
     * activity it was created with.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
