/*
 * Shows the signed-in player's account screen: SDK version, account safety state, and whether
 * Facebook, Google and email are linked. Each linking row toggles between a link and an unlink
 * action. On creation it rescales the display, inflates the layout, wires listeners and posts the
 * bind-status request, whose data bit mask sets every row's label. A tap on a social row records
 * bindingType and isBinding, signs in with that provider when linking, then posts the bind
 * parameters to the link or unlink URL; a successful reply reloads the status. Both requests share
 * one progress dialog and the response fields.
 */
package com.mitetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends Activity implements ULULoginListener {

    private TextView versionView;
    private TextView emailView;
    private TextView mailBindView;
    private TextView facebookBindView;
    private TextView googleBindView;
    private TextView userStatusView;
    private String tag = this.getClass().getSimpleName();
    /**
     * Registration type, read once in initViews; updateUserStatus treats type 1 as the guest case.
     */
    private int loginType;
    private LoadingDialog progressDialog;
    /**
     * Scratch copies of the last parsed reply, overwritten by both the bind and the status
     * requests.
     */
    private int responseStatus;
    private JSONObject responseJson;
    /**
     * Provider code sent as binding_type: 3 for Facebook, 4 for Google, set by the click handler
     * before each request.
     */
    private int bindingType;

    // Bit flags in the bind status returned by the server
    private int facebookBindFlag = 1 << 1;
    /**
     * Example: a data value of 34 has bits 1 and 5 set, so Facebook offers unlink, Google offers
     * bind and email offers find-password.
     */
    private int googleBindFlag = 1 << 4;
    private int mailBindFlag = 1 << 5;
    /**
     * True while the pending request links an account, false while it unlinks; it picks the URL
     * and the wording of the result toast.
     */
    private boolean isBinding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before setContentView so the inflated layout is measured with the rescaled
        // density.
        ScreenAdapter.adaptScreen(this, getApplication());

        setContentView(ResourceUtils.getLayoutId("ulu_user_center"));

        initViews();

        setListeners();

        // Row labels are filled in only when this request answers; until then the rows keep the
        // layout's text.
        loadBindStatus();

    }

    private void setListeners() {

        mailBindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label written by loadBindStatus decides the mode: find-password when email
                // is already linked (passes -3), otherwise linking (passes 1).
                if (mailBindView.getText().toString().equals(getString(R.string.ulu_find_password))) {
                    MITETORManager.getInstance().getmForgetPasswordDialoUsercenter().showEmailDialog(UserCenterActivity.this, -3);
                } else {
                    MITETORManager.getInstance().getmForgetPasswordDialoUsercenter().showEmailDialog(UserCenterActivity.this, 1);
                }
            }
        });


        findViewById(ResourceUtils.getViewId("iv_back"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen first, then logs out with the logout listener the manager
                // already holds.
                finish();
                MITETORManager.getInstance().logout(MITETORManager.getInstance().getUluLogoutListener());
            }
        });

        facebookBindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindingType = 3;
                // An unlink label means the account is linked, so the request goes straight to the
                // unlink URL; otherwise the player first signs in with Facebook and the link is
                // posted from the success callback.
                if (facebookBindView.getText().equals(getString(R.string.ulu_go_unbinder))) {
                    isBinding = false;
                    String params = buildBindParams();
                    requestBind(params);
                } else {
                    isBinding = true;
                    MITETORManager.getInstance().getmLoginUsercenter().facebookLogin(new ULULoginListener() {
                        @Override
                        public void onLoginSuccess(User user) {
                            ULULogger.getInstance().info(tag, "tv_go_binder_facebook  user==" + user.getUid());
                            String params = buildBindParams();
                            requestBind(params);
                        }

                        @Override
                        public void onLoginFail(String e) {
                            // A failed sign-in ends the attempt with a bind-failure toast and
                            // sends no request.
                            ULULogger.getInstance().info(tag, "tv_go_binder_facebook onLoginFail== " + e);
                            Toast.makeText(UserCenterActivity.this, getString(R.string.ulu_bind_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        googleBindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindingType = 4;
                // Same flow as the Facebook row, with binding_type 4.
                if (googleBindView.getText().equals(getString(R.string.ulu_go_unbinder))) {
                    isBinding = false;
                    String params = buildBindParams();
                    requestBind(params);
                } else {
                    isBinding = true;
                    MITETORManager.getInstance().getmLoginUsercenter().googleLogin(new ULULoginListener() {
                        @Override
                        public void onLoginSuccess(User user) {
                            ULULogger.getInstance().info(tag, "tv_go_binder_google onLoginSuccess user==" + user.getUid());
                            String params = buildBindParams();
                            requestBind(params);
                        }

                        @Override
                        public void onLoginFail(String e) {
                            ULULogger.getInstance().info(tag, "tv_go_binder_google onLoginFail ==" + e);
                            Toast.makeText(UserCenterActivity.this, getString(R.string.ulu_bind_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Builds the form body from the stored session values and the current bindingType, so each
     * click handler sets bindingType before calling it. Example: for Google the string ends with
     * &binding_type=4.
     */
    private String buildBindParams() {
        String access_token = SdkUtils.getAccessToken();
        String login_id = SdkUtils.getUid();
        String gameId = SdkUtils.getClientId();
        String login_type = SdkUtils.getRegisterType() + "";
        String binding_id = SdkUtils.getAccessId();
        String binding_type = bindingType + "";
        return "access_token=" + access_token + "&gameid=" + gameId + "&login_id=" + login_id + "&login_type=" + login_type + "&binding_id=" + binding_id + "&binding_type=" + binding_type;
    }

    private void initViews() {
        // Also marks the user center as open and registers this activity with the manager;
        // onDestroy reverses both.
        loginType = SdkUtils.getRegisterType();
        SdkUtils.setEnterUserCenter(true);
        MITETORManager.getInstance().setUserCenterDialog(this);
        // One dialog shared by both background requests: shown in onPreExecute and dismissed when
        // the reply arrives.
        progressDialog = MITETORManager.getInstance().getProgressDialogUsercenter();

        versionView = findViewById(R.id.ulu_version);
        versionView.setText(SdkUtils.getVersionName(this, true));
        emailView = findViewById(R.id.tv_email);
        mailBindView = findViewById(R.id.tv_bind_mail);
        facebookBindView = findViewById(R.id.tv_go_binder_facebook);
        googleBindView = findViewById(R.id.tv_go_binder_google);
        userStatusView = findViewById(R.id.user_satue);

    }

    /**
     * Shows the safe label unless the login type is 1 and the bind mask is 0, that is, a guest
     * with nothing linked. Example: type 1 with data 2 is safe; type 1 with data 0 shows guest/not
     * safe.
     */
    private void updateUserStatus(int data) {

        if (loginType != 1 || data != 0) {
            userStatusView.setText(getResources().getString(R.string.ulu_safe));
        } else {
            if (data == 0) {
                userStatusView.setText(getResources().getString(R.string.ulu_guest) + "/" + getResources().getString(R.string.ulu_no_safe));
            }

        }


    }

    /**
     * Posts params on a background thread and handles the reply on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public void requestBind(String params) {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... strings) {
                return sendBindRequest(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleBindResponse(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            protected String sendBindRequest(String... strings) {
                // isBinding is read on the worker thread when the task runs, choosing the link or
                // the unlink URL.
                return isBinding ? HttpUtils.post(strings[0], HttpUtils.bindingUrl) : HttpUtils.post(strings[0], HttpUtils.rmBindingUrl);
            }

            protected void handleBindResponse(String s) {
                super.onPostExecute(s);
                progressDialog.dismiss();
                // An empty reply counts as failure; the toast wording follows isBinding.
                if (TextUtils.isEmpty(s)) {
                    showResultToast(R.string.ulu_bind_fail, R.string.ulu_rmbind_fail);
                } else {
                    try {

                        responseJson = new JSONObject(s);
                        // A missing status counts as 0, so it falls through to the generic failure
                        // toast.
                        responseStatus = JsonUtils.getIntOrDefault(responseJson, "status", 0);
                        if (responseStatus == 200) {
                            showResultToast(R.string.ulu_bind_success, R.string.ulu_rmbind_success);
                            // Success reloads the status so the row label flips between link and
                            // unlink.
                            loadBindStatus();
                        } else {
                            // These two codes get a server-specific message from showErrorMessage;
                            // every other status gets the generic failure text.
                            if (responseStatus == 40512 || responseStatus == 40514) {
                                Toast.makeText(UserCenterActivity.this, SdkUtils.showErrorMessage(responseStatus, UserCenterActivity.this), Toast.LENGTH_SHORT).show();
                            } else {
                                showResultToast(R.string.ulu_bind_fail, R.string.ulu_rmbind_fail);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparseable reply is reported to the user as a failed bind or unbind.
                        showResultToast(R.string.ulu_bind_fail, R.string.ulu_rmbind_fail);
                    }
                }
            }
        }.execute(params);

    }

    /**
     * Chooses between the link and unlink wording of the same outcome by the current isBinding.
     */
    private void showResultToast(int bindResId, int unbindResId) {
        if (isBinding) {
            Toast.makeText(UserCenterActivity.this, getString(bindResId), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(UserCenterActivity.this, getString(unbindResId), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoginSuccess(User user) {
        // When this activity is used as a login listener, a completed sign-in refreshes the bind
        // rows.
        loadBindStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadBindStatus() {

        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return fetchBindStatus(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleBindStatus(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            protected String fetchBindStatus(String... strings) {
                // The body carries only guestId and clientId, built when loadBindStatus runs.
                return HttpUtils.post(strings[0], HttpUtils.bindingStatusUrl);

            }

            protected void handleBindStatus(String s) {
                super.onPostExecute(s);
                progressDialog.dismiss();
                // An empty reply and a parse error both show the no-network toast; a status other
                // than 200 leaves the rows as they were without a message.
                if (TextUtils.isEmpty(s)) {
                    Toast.makeText(UserCenterActivity.this, R.string.ulu_no_network, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        responseJson = new JSONObject(s);
                        responseStatus = JsonUtils.getIntOrDefault(responseJson, "status", 0);
                        if (responseStatus == 200) {
                            // Missing data defaults to 0, which shows every row as unlinked and,
                            // for login type 1, marks the account as guest.
                            int data = JsonUtils.getIntOrDefault(responseJson, "data", 0);

                            updateUserStatus(data);

                            // Each flag tests one bit: set means linked, and the row then offers
                            // unlink, or find-password for email.
                            if ((facebookBindFlag & data) == 0) {
                                facebookBindView.setText(getString(R.string.ulu_go_bind));
                            } else {
                                facebookBindView.setText(getString(R.string.ulu_go_unbinder));
                            }


                            if ((googleBindFlag & data) == 0) {
                                googleBindView.setText(getString(R.string.ulu_go_bind));
                            } else {
                                googleBindView.setText(getString(R.string.ulu_go_unbinder));
                            }

                            if ((data & mailBindFlag) == 0) {
                                mailBindView.setText(getString(R.string.ulu_go_bind));
                            } else {
                                mailBindView.setText(getString(R.string.ulu_find_password));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(UserCenterActivity.this, R.string.ulu_no_network, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute("guestId=" + SdkUtils.getUid() + "&clientId=" + SdkUtils.getClientId());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the manager unchanged.
        MITETORManager.getInstance().ULUOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations made in initViews.
        SdkUtils.setEnterUserCenter(false);
        MITETORManager.getInstance().destoryUserCenterDialog();
    }

    @Override
    public void onLoginFail(String e) {

    }


}
