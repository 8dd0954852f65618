/*
 * Acts as the single entry point an embedding game drives for setup, login, registration, payment
 * and the user center. init checks the client id and listener, builds shared helpers, asks for the
 * phone-state permission when it is missing, then posts device details on a background task and
 * reports the outcome to the init listener. nullActivityInit builds the login controllers and
 * dialogs on a given activity, then either logs in silently from a stored uid or shows the login
 * dialog, which swaps back and forth with the register dialog. Activity results are routed to the
 * pay manager, the user-center login controller or the main login controller. A second set of
 * helpers for the user center is created and cleared separately.
 */
package com.mitetor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mitetor.floatview.FloatViewManager;
import com.mitetor.googlepay.GooglePayManager;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk管理类
 */

public class MITETORManager {

    /**
     * The one shared instance, created lazily by getInstance.
     */
    private static MITETORManager instance;

    /**
     * Activity handed to nullActivityInit. The login and register dialogs and the main login and
     * register controllers are built on it, while the separate activity field serves toasts,
     * payments and device info.
     */
    private Activity initActivity;

    /**
     * Request code for READ_PHONE_STATE; onRequestPermissionsResult ignores results that carry any
     * other code.
     */
    public static final int PERMISSION_REQUEST_CODE = 10002;

    private RegisterController registerController;

    /**
     * Assigned only in nullActivityInit, so login submission, thirdLogin, logout and non-payment
     * activity results all need that call to have run first.
     */
    public LoginController loginHandler;

    /**
     * Activity captured by init. Toasts, activity launches, the pay manager and device-info reads
     * use it.
     */
    private Activity activity;

    /**
     * Shared by both dialogs. UILogin and registDialog each point these fields at the inputs of
     * the layout they inflate, so the register submit listener reads whichever dialog was inflated
     * last.
     */
    private EditText userNameInput;

    private EditText passwordInput;

    /**
     * Set only after init's checks pass. It receives the no-network failure and the result of
     * device registration.
     */
    private ULUInitListener initListener;

    /**
     * Overwritten by login() and UILogin. nullActivityInit passes its current value on, so
     * whichever listener was stored last gets the login outcome.
     */
    private ULULoginListener loginListener;

    /**
     * Built in init on the init activity and shared by the pay manager and the init request task.
     */
    private LoadingDialog progressDialog;

    public ForgetPasswordDialog forgetPasswordDialog;

    public FindPasswordDialog findPasswordDialog;

    public BidEmailDialog bidEmailDialog;

    /**
     * Agreement toggle in the register dialog. Its state lives in the view tag, "0" for unchecked
     * and "1" for checked, rather than in a boolean.
     */
    private ImageView agreeCheckBox;

    private GooglePayManager googlePayManager;

    private String emailRegex = "\\w+(\\.\\w)*@\\w+(\\.\\w{2,3}){1,3}";

    private ULUPreference preferences;

    /**
     * Stored credential as "name&password", read back and split on '&' when the login dialog
     * opens.
     */
    private String savedAccount;

    /**
     * 登录的类型  0为默认登录类型   1为游客登录  2 为普通注册的用户登录  3 为facebook登录   4 为google登录
     */
    private int loginType = 0;

    /**
     * Built in nullActivityInit and shared by the register and login controllers and the three
     * password and email dialogs created there.
     */
    private LoadingDialog initProgressDialog;

    private Dialog loginDialog;

    private Dialog registerDialog;

    private ULULogoutListener logoutListener;

    /**
     * Created by setUserCenterDialog and nulled by destoryUserCenterDialog. Activity results go
     * here instead of to loginHandler while SdkUtils.isEnterUserCenter() is true.
     */
    public LoginController userCenterLoginHandler;

    private LoadingDialog userCenterProgressDialog;
    private ForgetPasswordDialog userCenterForgetPasswordDialog;
    public FindPasswordDialog userCenterFindPasswordDialog;

    /**
     * Private, so instances come only from getInstance.
     */
    private MITETORManager() {

    }

    public FindPasswordDialog getmFindPassword() {
        return findPasswordDialog;
    }

    public ForgetPasswordDialog getmForgetPassword() {
        return forgetPasswordDialog;
    }

    public Dialog getmLoginDialog() {
        return loginDialog;
    }

    /**
     * The first check skips the lock once the instance exists. The second check inside the lock
     * stops two threads that both saw null from each creating an instance.
     */
    public static MITETORManager getInstance() {
        if (instance == null) {
            synchronized (MITETORManager.class) {
                if (instance == null) {
                    instance = new MITETORManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化sdk的方法
     *
     * @param clientId     此id从后台获取
     * @param initActivity 用于初始化地activity
     */
    public void init(Activity initActivity, String clientId, ULUInitListener initListener) {
        // An empty client id or a null listener shows a toast and returns before any field is set,
        // so nothing else is initialised.
        if (TextUtils.isEmpty(clientId)) {
            Toast.makeText(initActivity, R.string.ulu_no_client_id, Toast.LENGTH_SHORT).show();
            return;
        }

        if (initListener == null) {
            Toast.makeText(initActivity, R.string.ulu_no_init_listener, Toast.LENGTH_SHORT).show();
            return;
        }

        this.initListener = initListener;

        this.activity = initActivity;

        // ResourceUtils must be initialised before the getStyleId lookup for the progress dialog
        // below.
        ResourceUtils.init(activity);

        preferences = new ULUPreference(initActivity);

        // Stored so onRequestPermissionsResult can read the id back through SdkUtils.getClientId
        // after the permission prompt returns.
        SdkUtils.setClientId(clientId);

        progressDialog = new LoadingDialog(initActivity, ResourceUtils.getStyleId("ulu_progress"));

        googlePayManager = new GooglePayManager(progressDialog, activity);

        FirebaseAnalytics.getInstance(activity);

        // A tap on the floating view opens the user center through enterUserCenter.
        FloatViewManager.getInstance().init(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterUserCenter();
            }
        });

        // Records the orientation the activity has at init time.
        SdkUtils.setScreen(activity.getResources().getConfiguration().orientation);

        // Device registration runs either from here or later from onRequestPermissionsResult,
        // depending on the permission state.
        checkPermissionAndInit(clientId);

    }

    /**
     * Builds the progress dialog, controllers and dialogs on the given activity before logging in,
     * because both login paths use loginHandler.
     */
    public void nullActivityInit(Activity initActivity) {
        this.initActivity = initActivity;

        initProgressDialog = new LoadingDialog(initActivity, ResourceUtils.getStyleId("ulu_progress"));

        registerController = new RegisterController(initProgressDialog, initActivity);

        loginHandler = new LoginController(initProgressDialog, initActivity);

        forgetPasswordDialog = new ForgetPasswordDialog(initActivity, initProgressDialog);

        findPasswordDialog = new FindPasswordDialog(initActivity, initProgressDialog);

        bidEmailDialog = new BidEmailDialog(initActivity, initProgressDialog);

        // A stored uid triggers a silent type-0 submit with no dialog; otherwise the login dialog
        // is shown.
        if (!TextUtils.isEmpty(SdkUtils.getUid())) {
            autoLogin(loginListener);
        } else {
            UILogin(loginListener);
        }
    }

    /**
     * Without network it fails at once through the init listener. With network and no permission,
     * it only requests the permission and registration resumes in onRequestPermissionsResult. With
     * the permission already granted, it registers straight away.
     */
    private void checkPermissionAndInit(String clientId) {
        if (SdkUtils.isNetworkConnected(activity)) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSION_REQUEST_CODE);
            } else {
                registerDevice(clientId);
            }
        } else {
            initListener.onInitFail(activity.getResources().getString(R.string.ulu_no_network));
        }
    }

    public LoginController getmLogin() {
        return loginHandler;
    }

    /**
     * 登录的方法
     *
     * @param listener sdk登录接口
     */
    public void login(ULULoginListener listener) {
        // The listener is stored before ULUMainActivity starts, because later login steps read
        // this field rather than take a parameter.
        loginListener = listener;
        Intent intent = new Intent(activity, ULUMainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 接入sdk之后的UI
     *
     * @param listener sdk的登录接口
     */
    public void UILogin(ULULoginListener listener) {

        ScreenAdapter.adaptScreen(initActivity, initActivity.getApplication());

        loginListener = listener;

        AlertDialog.Builder loginBuilder = new AlertDialog.Builder(initActivity);

        View dialogView = LayoutInflater.from(initActivity)
                .inflate(ResourceUtils.getLayoutId("ulu_login"), null);

        TextView registerText = dialogView.findViewById(ResourceUtils.getViewId("tv_regiest"));
        ImageView closeImage = dialogView.findViewById(ResourceUtils.getViewId("iv_login_close"));
        LinearLayout guestLogin = dialogView.findViewById(ResourceUtils.getViewId("ll_guest"));
        TextView submitText = dialogView.findViewById(ResourceUtils.getViewId("tv_login"));
        LinearLayout googleLogin = dialogView.findViewById(ResourceUtils.getViewId("ll_google_login"));

        userNameInput = dialogView.findViewById(ResourceUtils.getViewId("editUserName"));
        passwordInput = dialogView.findViewById(ResourceUtils.getViewId("editPassword"));
        savedAccount = SdkUtils.getAccountPwd();

        if (!TextUtils.isEmpty(savedAccount)) {
            passwordInput.setText(savedAccount.split("&")[1]);
            userNameInput.setText(savedAccount.split("&")[0]);
        }


        loginBuilder.setView(dialogView);

        loginDialog = loginBuilder.create();

        // Neither outside touches nor back can close the dialog, so it only leaves through its own
        // buttons.
        loginDialog.setCanceledOnTouchOutside(false);
        loginDialog.setCancelable(false);
        loginDialog.show();

        guestLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest login submits type 1 with empty credentials.
                loginHandler.submitLogin(loginListener, 1, "", "", loginDialog);
            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.dismiss();
                registDialog();
            }
        });

        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, a tap on login does nothing and shows no message.
                if (SdkUtils.isNetworkConnected(initActivity)) {
                    String userName = userNameInput.getText().toString().trim();

                    String password = passwordInput.getText().toString().trim();

                    if (userName.matches("^([\\w-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$")) {

                        if (TextUtils.isEmpty(password)) {
                            Toast.makeText(activity,
                                    activity.getResources().getString(ResourceUtils.getStringId("ulu_no_password")),
                                    Toast.LENGTH_SHORT).show();

                            return;
                        }
                        loginHandler.submitLogin(loginListener, 2, userName, password, loginDialog);

                    } else {
                        Toast.makeText(activity, activity.getResources().getText(ResourceUtils.getStringId("ulu_error_mail")), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        googleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loginType is kept so that thirdLogin later submits with the same type once the
                // third-party step reports success.
                loginType = 4;
                loginHandler.googleLogin(loginListener);
            }
        });

        LinearLayout facebookLogin = dialogView.findViewById(ResourceUtils.getViewId("ll_faccebook_login"));

        facebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginType = 3;
                loginHandler.facebookLogin(loginListener);
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing reports failure with "-1", dismisses the dialog and finishes
                // initActivity.
                loginListener.onLoginFail("-1");
                loginDialog.dismiss();
                initActivity.finish();
            }
        });


        View findPasswordTV = dialogView.findViewById(ResourceUtils.getViewId("tv_find_password"));
        findPasswordTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the forgot-password email dialog with the login listener and -3, then
                // dismisses the login dialog.
                forgetPasswordDialog.showEmailDialog(loginListener, -3);
                loginDialog.dismiss();
            }
        });

        // Sizing is applied after show().
        SdkUtils.setDialogSize(loginDialog, initActivity, 950, 1000);
    }

    /**
     * Submits with whatever loginType the last Google or Facebook tap set, using empty credentials
     * and the current login dialog.
     */
    public void thirdLogin() {
        ULULogger.getInstance().info(getClass().getSimpleName(), "thirdLogin success");

        loginHandler.submitLogin(loginListener, loginType, "", "", loginDialog);
    }

    /**
     * Resets loginType to 0, so a later thirdLogin also submits type 0 unless a third-party button
     * sets it again.
     */
    public void autoLogin(ULULoginListener listener) {
        loginType = 0;
        loginHandler.submitLogin(listener, loginType, "", "", null);
    }

    /**
     * Request code 10001 goes to the pay manager. Every other code goes to the user-center
     * controller while in the user center, and otherwise to the main login controller.
     */
    public void ULUOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10001) {
            googlePayManager.onActivityResult(requestCode, resultCode, data);
        } else {
            if (SdkUtils.isEnterUserCenter()) {
                userCenterLoginHandler.onActivityResult(requestCode, resultCode, data);
            } else {
                loginHandler.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Inflates a new register dialog. It repoints userNameInput and passwordInput at its own
     * fields, and registerSubmitListener relies on this.
     */
    public void registDialog() {
        ScreenAdapter.adaptScreen(initActivity, initActivity.getApplication());

        AlertDialog.Builder loginBuilder = new AlertDialog.Builder(initActivity);

        View registerView = LayoutInflater.from(initActivity)
                .inflate(ResourceUtils.getLayoutId("ulu_regist"), null);

        ImageView registClose = registerView.findViewById(ResourceUtils.getViewId("iv_regiest_close"));
        TextView submitText = registerView.findViewById(ResourceUtils.getViewId("tv_commit"));
        userNameInput = registerView.findViewById(ResourceUtils.getViewId("editUserName"));
        passwordInput = registerView.findViewById(ResourceUtils.getViewId("editPassword"));
        agreeCheckBox = registerView.findViewById(R.id.iv_check);

        submitText.setOnClickListener(registerSubmitListener);

        loginBuilder.setView(registerView);
        registerDialog = loginBuilder.create();
        registerDialog.setCanceledOnTouchOutside(false);
        registerDialog.setCancelable(false);

        registerDialog.show();

        // Closing inflates a fresh login dialog, with the saved credentials refilled, and then
        // dismisses the register dialog.
        registClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UILogin(loginListener);
                registerDialog.dismiss();
            }
        });

        registerView.findViewById(R.id.tv_user_web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, WebviewActivity.class);
                // The language prefix picks the policy page: "en" gives en.html, "ko" gives
                // kr.html, "ja" gives jpn.html, and anything else gives cn.html. For example,
                // "ko-KR" opens kr.html.
                String lan = DeviceInfo.getLanguage(initActivity);
                if (lan.startsWith("en")) {
                    intent.putExtra("url", HttpUtils.policyUrl + "en.html");
                } else if (lan.startsWith("ko")) {
                    intent.putExtra("url", HttpUtils.policyUrl + "kr.html");
                } else if (lan.startsWith("ja")) {
                    intent.putExtra("url", HttpUtils.policyUrl + "jpn.html");
                } else {
                    intent.putExtra("url", HttpUtils.policyUrl + "cn.html");
                }

                intent.putExtra("tittle", activity.getString(R.string.ulu_user_agreement));
                activity.startActivity(intent);
            }
        });

        SdkUtils.setDialogSize(registerDialog, initActivity, 620, 900);

        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the tag between "0" and "1" and swaps the image to match, which
                // the submit listener checks.
                if (v.getTag().toString().equals("0")) {
                    agreeCheckBox.setImageResource(R.mipmap.ulu__checked);
                    agreeCheckBox.setTag("1");
                } else {
                    agreeCheckBox.setImageResource(R.mipmap.ulu__checkbox);
                    agreeCheckBox.setTag("0");
                }
            }
        });
    }

    public ULUPreference getULUPreference() {
        return preferences;
    }

    /**
     * Attached to the register button in registDialog. Its email and password fields are
     * overwritten on each click.
     */
    View.OnClickListener registerSubmitListener = new View.OnClickListener() {

        private String email = "";
        private String password = "";

        @Override
        public void onClick(View view) {

            // Checks run in order: agreement, then network, then email pattern, then a non-empty
            // password. Only when all pass is the registration submitted as type 2 with the
            // register dialog. When offline the click does nothing.
            if (agreeCheckBox.getTag().toString().equals("0")) {
                Toast.makeText(activity, R.string.ulu_please_agree_agreement,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (SdkUtils.isNetworkConnected(activity)) {

                email = userNameInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();

                if (email.matches("^([\\w-\\.]+)@((\\[[0-9]{1,3}" +
                        "\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w-]+\\.)+))" +
                        "([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$")) {

                    if (TextUtils.isEmpty(password)) {
                        Toast.makeText(activity,
                                activity.getResources().getString(ResourceUtils.getStringId("ulu_no_password")),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    registerController.submitRegister(loginListener,2,  email, password, registerDialog);

                } else {
                    Toast.makeText(activity,
                            activity.getResources().getText(ResourceUtils.getStringId("ulu_error_mail")),
                            Toast.LENGTH_SHORT).show();
                }

            }
        }
    };


    public BidEmailDialog getmBidEmail() {
        return bidEmailDialog;
    }

    public GooglePayManager getmUluGooglePay() {
        return googlePayManager;
    }

    public void uluGooglePay(final ULUOrder order, ULURole role,final ULUPayListenter listener) {

        // Needs init to have run, since googlePayManager is created there.
        googlePayManager.pay(order, role, listener);

    }

    /**
     * Shows or hides the floating view through the FloatViewManager singleton that init
     * configured.
     */
    public void showFloadView() {
        FloatViewManager.getInstance().show();
    }

    public void closeFloadView() {
        FloatViewManager.getInstance().hide();
    }

    /**
     * Gathers device details into one JSON body and posts it through InitRequestTask.
     */
    private void registerDevice(String clientId) {

        String ip = DeviceInfo.getIpAddress(activity);

        String deviceName = Build.DEVICE;

        String sysVersion = Build.VERSION.RELEASE;

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String imei;
        String imsi;

        // SdkUtils.isAllow() picks real IMEI and IMSI values or random UUIDs.
        // onRequestPermissionsResult sets that flag.
        if (SdkUtils.isAllow()) {
            imei = tm.getImei();
            imsi = tm.getSubscriberId();
        } else {
            imsi = UUID.randomUUID().toString();
            imei = UUID.randomUUID().toString();
        }

        // Empty identifiers are replaced with random UUIDs, so both values sent are non-empty.
        if (TextUtils.isEmpty(imei)) {
            imei = UUID.randomUUID().toString();
        }

        if(TextUtils.isEmpty(imsi)){
            imsi = UUID.randomUUID().toString();
        }

        ULULogger.getInstance().enableVerbose(imei);

        SdkUtils.setImei(imei);

        SdkUtils.setImsi(imsi);

        String screenSize = DeviceInfo.getScreenSize(activity);

        // densityDpi becomes a string, for example 480 becomes "480".
        String dpi = activity.getResources().getDisplayMetrics().densityDpi + "";

        String language = DeviceInfo.getLanguage(activity);

        String channelId = DeviceInfo.getMetaData(activity, "channel_id");

        JSONObject jsonObject = new JSONObject();

        // A JSONException is only printed. The request is still sent with whatever keys were added
        // before it.
        try {
            jsonObject.put("client_id", clientId);
            jsonObject.put("channel_id", channelId);
            jsonObject.put("register_ip", ip);
            jsonObject.put("platform", "1");
            jsonObject.put("device_name", deviceName);
            jsonObject.put("sys_version", sysVersion);
            jsonObject.put("imei", imei);
            jsonObject.put("imsi", imsi);
            jsonObject.put("screen_size", screenSize);
            jsonObject.put("dpi", dpi);
            jsonObject.put("sdk_version", SdkUtils.getVersionName(activity, true));
            jsonObject.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The AsyncTask shows the progress dialog on the UI thread, posts in the background, and
        // handles the reply back on the UI thread.
        new InitRequestTask().execute(jsonObject.toString());
    }

    class InitRequestTask extends AsyncTask<String, Void, String> {

        /**
         * Holds 0 until a reply parses, and it feeds the error message in every failure branch.
         */
        private int status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return requestInit(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleInitResponse(result);
        }

        protected String requestInit(String... params) {
            return HttpUtils.sendJsonPost(params[0], HttpUtils.deviceIdUrl);
        }

        /**
         * Dismisses the progress dialog first. A status of 200 stores "data" as the guid and
         * reports success, so {"status":200,"data":"abc"} gives guid "abc". Any other status,
         * including 0 when the key is missing, reports failure and logs it. A JSON error, such as
         * a non-JSON body or a 200 without "data", also reports failure.
         */
        protected void handleInitResponse(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (TextUtils.isEmpty(result)) {
                initListener.onInitFail(SdkUtils.showErrorMessage(status, activity));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);

                status = JsonUtils.getIntOrDefault(jsonObject, "status", 0);

                switch (status) {
                    case 200:
                        SdkUtils.setGuid(jsonObject.getString("data"));
                        initListener.onInitSuccess();
                        break;
                    default:
                        initListener.onInitFail(SdkUtils.showErrorMessage(status, activity));
                        ULULogger.getInstance().info(getClass().getSimpleName(), status + "");
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                initListener.onInitFail(SdkUtils.showErrorMessage(status, activity));
            }

        }
    }

    /**
     * These lifecycle hooks do nothing; of the hooks, only ULUOnDestory acts.
     */
    public void ULUOnCreat(Activity activity) {

    }

    public void ULUOnStart(Activity activity) {

    }

    public void ULUOnPause(Activity activity) {

    }

    public void ULUOnResume(Activity activity) {

    }

    public void ULUOnStop(Activity activity) {

    }

    public void ULUOnDestory(Activity activity) {
        // The pay manager is null when init returned early or never ran, hence the check before
        // dispose.
        if (googlePayManager != null) {
            googlePayManager.dispose();
        }
    }


    public void ULUattachBaseContext(Context baseContext) {
    }

    /**
     * Registration runs whether the permission was granted or not. The only difference is the
     * allow flag, which decides real identifiers versus UUIDs. An empty grantResults counts as
     * denied.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SdkUtils.setAllow(true);
                registerDevice(SdkUtils.getClientId());
            } else {
                SdkUtils.setAllow(false);
                registerDevice(SdkUtils.getClientId());
            }
        }
    }

    public void setUluLogoutListener(ULULogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    public ULULogoutListener getUluLogoutListener() {
        return logoutListener;
    }

    /**
     * Needs nullActivityInit to have run, since loginHandler is created there.
     */
    public void logout(ULULogoutListener listener) {
        loginHandler.logout(listener);
    }

    /**
     * Launches from the init activity, so init must have run.
     */
    public void enterUserCenter() {
        Intent intent = new Intent(activity, UserCenterActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Builds a separate progress dialog and helpers on the user-center activity, so they never
     * share state with the main login set.
     */
    public void setUserCenterDialog(Activity activity) {
        userCenterProgressDialog = new LoadingDialog(activity, ResourceUtils.getStyleId("ulu_progress"));
        userCenterForgetPasswordDialog = new ForgetPasswordDialog(activity, userCenterProgressDialog);
        userCenterFindPasswordDialog = new FindPasswordDialog(activity, userCenterProgressDialog);
        userCenterLoginHandler = new LoginController(userCenterProgressDialog, activity);
    }

    /**
     * Only drops the references; nothing is dismissed here.
     */
    public void destoryUserCenterDialog() {
        userCenterProgressDialog = null;
        userCenterForgetPasswordDialog = null;
        userCenterFindPasswordDialog = null;
        userCenterLoginHandler = null;
    }

    public LoginController getmLoginUsercenter() {
        return userCenterLoginHandler;
    }

    public LoadingDialog getProgressDialogUsercenter() {
        return userCenterProgressDialog;
    }

    public ForgetPasswordDialog getmForgetPasswordDialoUsercenter() {
        return userCenterForgetPasswordDialog;
    }

    public FindPasswordDialog getmFindPasswordUsercenter() {
        return userCenterFindPasswordDialog;
    }

    /**
     * Only the role is stored, in SdkUtils.
     */
    public void updateRoleInfo(boolean login, ULURole role) {
        SdkUtils.setUluRole(role);
    }

    public void openCustomerService() {
        Intent intent = new Intent(activity, WebviewActivity.class);

        // The current epoch milliseconds are appended after '?', so each opening requests a
        // distinct URL.
        intent.putExtra("url", HttpUtils.communityUrl + "?" + System.currentTimeMillis());

        intent.putExtra("tittle", activity.getString(R.string.ulu_question));

        activity.startActivity(intent);
    }

    /**
     * Delegates the product lookup to the pay manager, which init must have created.
     */
    public void queryProductInfo(ArrayList<String>objects,ULUQueryProductListener listener){
        googlePayManager.queryProducts(objects,listener,true);
    }
}
