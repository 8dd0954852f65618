/*
 * Asks for an email address and requests a verification code for it, either for password reset or,
 * when type is 1, for binding the email. showEmailDialog builds the non-cancellable dialog; submit
 * trims the input, applies a user-center consistency check and an email pattern, then calls one of
 * two form-encoded requests. On a 200 reply this dialog closes and the manager's password-reset
 * dialog opens with the same listener, email and type, choosing its user-center or normal
 * instance. Closing returns to the bind prompt in mode 1 or to the login dialog otherwise, unless
 * the user center is open.
 */
package com.mitetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordDialog {

    private AlertDialog dialog;

    /**
     * 1 selects the bind flow (title, captcha URL, close target); other values select password
     * reset. It is kept both as a field and as the final parameter that the handlers capture.
     */
    private int type = 0;

    private Activity activity;

    private LoadingDialog loadingDialog;

    private EditText emailInput;//邮箱输入框

    /**
     * emailAddress holds the trimmed input from the last submit and is passed on to the reset
     * dialog after a 200 reply.
     */
    private String emailAddress, savedEmail; // 邮箱地址

    // 服务器返回结果
    private int status;

    private JSONObject response;

    private ULULoginListener listener;

    public ForgetPasswordDialog(Activity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    /**
     * Replaces the dialog reference used by the dismiss calls; showEmailDialog overwrites it each
     * time it runs.
     */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void showEmailDialog(ULULoginListener listener, final int type) {
        this.type = type;
        this.listener = listener;
        ScreenAdapter.adaptScreen(activity, activity.getApplication());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(ResourceUtils.getLayoutId("ulu_forget_password"), null); // 弹窗界面

        // 获取dialog控件id
        ImageView iv_dialog_close = dialogView.findViewById(ResourceUtils.getViewId("iv_dialog_close"));
        TextView tv_commit = dialogView.findViewById(ResourceUtils.getViewId("tv_commit"));
        TextView tvDialogTitle = dialogView.findViewById(R.id.tv_dialogTitle);
        emailInput = dialogView.findViewById(ResourceUtils.getViewId("editUserName"));
        if (this.type == 1) {
            tvDialogTitle.setText(R.string.ulu_bing_email);
        }
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        SdkUtils.setDialogSize(dialog, activity, 500, 1000);

        // 关闭弹窗
        iv_dialog_close.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // In the user center closing only dismisses; otherwise mode 1 reopens the bind
                // prompt and any other mode shows the login dialog.
                dialog.dismiss();
                if (SdkUtils.isEnterUserCenter()) {
                    return;
                }
                if (type == 1) {
                    MITETORManager.getInstance().getmBidEmail().showBindPromptDialog(ForgetPasswordDialog.this.listener, ForgetPasswordDialog.this.type);

                } else {
                    MITETORManager.getInstance().getmLoginDialog().show();
                }

            }
        });
        // 提交
        tv_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailAddress = emailInput.getText().toString().trim();
                if (SdkUtils.getRegisterType() == 2 && SdkUtils.isEnterUserCenter() && !emailAddress.equals(SdkUtils.getAccountPwd().split("&")[0])) {
                    Toast.makeText(activity, activity.getResources().getText(ResourceUtils.getStringId("ulu_error_mail")), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (SdkUtils.isNetworkConnected(activity)) {

                    // 进行邮箱正则表达式验证
                    if (!emailAddress.matches("^([\\w-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)" + "" +
                            "|(([\\w-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$")) {
                        Toast.makeText(activity, activity.getResources().getText(ResourceUtils.getStringId("ulu_error_mail")), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (type == 1) {
                            // Bind mode adds uid and access_token to the form; values are
                            // concatenated without encoding.
                            String params = "email=" + emailAddress + "&client_id=" + SdkUtils.getClientId() + "&uid=" + SdkUtils.getUid() + "&access_token=" + SdkUtils.getAccessToken() + "&language=" + DeviceInfo.getLanguage(activity);
                            sendBindEmail(params);
                        } else {
                            String clientId = SdkUtils.getClientId();
                            String params = "email=" + emailAddress + "&client_id=" + clientId + "&language=" + DeviceInfo.getLanguage(activity);
                            sendFindPasswordEmail(params);
                        }
                    }

                }
            }
        });
    }

    /**
     * 邮箱获取验证码
     */
    @SuppressLint("StaticFieldLeak")
    public void sendFindPasswordEmail(String params) {
        // Posts to the forget-password captcha URL off the UI thread, with the loading dialog
        // shown for the duration.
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
                // An empty result, a missing status (read as 0) or a reply that is not JSON each
                // show an error toast, for code 0 or the returned status, and this dialog stays
                // open for another try.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(activity, SdkUtils.showErrorMessage(0, activity), Toast.LENGTH_SHORT).show();
                } else {

                    try {
                        response = new JSONObject(result);
                        status = JsonUtils.getIntOrDefault(response, "status", 0);

                        // 服务器返回状态
                        if (status == 200) { // 验证码发送成功
                            // Dismissed before the reset dialog opens; the reset dialog receives
                            // the same email that was sent.
                            dialog.dismiss();

                            if (SdkUtils.isEnterUserCenter()) {
                                MITETORManager.getInstance().getmFindPasswordUsercenter().showPasswordResetDialog(listener, emailAddress, type);
                            } else {
                                MITETORManager.getInstance().getmFindPassword().showPasswordResetDialog(listener, emailAddress, type);
                            }


                        } else { // 请求失败
                            ULULogger.getInstance().info(getClass().getSimpleName(), status + "");
                            Toast.makeText(activity, SdkUtils.showErrorMessage(status, activity), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, SdkUtils.showErrorMessage(0, activity), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }.execute(params);

    }

    /**
     * 绑定邮箱获取验证码
     */
    @SuppressLint("StaticFieldLeak")
    public void sendBindEmail(String params) {
        // Same flow as sendFindPasswordEmail, but it posts to the bind-captcha URL and also
        // records the SdkUtils old-user flag from the reply.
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
                            dialog.dismiss();

                            // An integer "data" of 40515 sets the old flag, and anything else
                            // (absent data reads as 0) clears it; FindPasswordDialog reads this
                            // flag in bind mode to change its toast and password hint.
                            if (JsonUtils.getIntOrDefault(response, "data", 0) == 40515) {
                                SdkUtils.setOld(true);
                            } else {
                                SdkUtils.setOld(false);
                            }

                            if (SdkUtils.isEnterUserCenter()) {
                                MITETORManager.getInstance().getmFindPasswordUsercenter().showPasswordResetDialog(listener, emailAddress, type);
                            } else {
                                MITETORManager.getInstance().getmFindPassword().showPasswordResetDialog(listener, emailAddress, type);
                            }

                        } else { // 请求失败
                            ULULogger.getInstance().info(getClass().getSimpleName(), status + "");
                            Toast.makeText(activity, SdkUtils.showErrorMessage(status, activity), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON shows the error message for code 0, and this
                        // dialog stays open.
                        e.printStackTrace();
                        Toast.makeText(activity, SdkUtils.showErrorMessage(0, activity), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }.execute(params);
    }

}
