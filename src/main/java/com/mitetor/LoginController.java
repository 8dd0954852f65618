/*
 * Drives sign-in, auto-login and logout against the SDK server, plus the Facebook and Google
 * sign-in flows that supply a third-party user id. submitLogin builds a JSON body from the
 * credentials, the session or third-party id, and device details, stores it in requestBody and
 * starts postLoginRequest. That request's background task picks the endpoint from loginType, and
 * its main-thread handler reports through loginListener or logoutListener. The third-party flows
 * store the id in userId and SdkUtils, then either call MITETORManager.thirdLogin or report a User
 * directly. The host activity must forward onActivityResult here for either third-party flow to
 * finish.
 */
package com.mitetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {
    private Activity activity;
    /**
     * 注册，登陆回调
     */
    private ULULoginListener loginListener;
    /**
     * 登出回调
     */
    private ULULogoutListener logoutListener;
    /**
     * google 登录配置
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * fb 登录管理
     */
    private CallbackManager callbackManager;
    /**
     * 自定义ProgressDialog
     */
    private LoadingDialog progressDialog;
    /**
     * 返回json
     */
    private JSONObject result;
    /**
     * 注册，登录的网络请求
     */
    private String requestBody;
    /**
     * 状态码
     */
    private int status;
    /**
     * 平台注册类型
     */
    private int loginType;
    /**
     * Set by the Facebook and Google flows and read by submitLogin as access_id for types 3 and 4,
     * so one of those flows must run first.
     */
    private String userId;
    private String imei = "";
    private String imsi = "";
    /**
     * Dismissed after a successful response for every type except 0 and -1, so it may be null only
     * for those two.
     */
    private Dialog loginDialog;

    public LoginController(LoadingDialog progressDialog, Activity activity) {
        this.progressDialog = progressDialog;
        this.activity = activity;
    }

    /**
     * 注册，登录网络请求
     *
     * @param listener  登录回调
     * @param type      注册，登录类型
     * @param userName  用户名
     * @param userPass  密码
     * @param loginDialog 登录弹出框
     */
    public void submitLogin(ULULoginListener listener,
                            int type,
                            String userName,
                            String userPass,
                            Dialog loginDialog) {
        this.loginDialog = loginDialog;
        this.loginListener = listener;
        JSONObject json = new JSONObject();

        // 邮箱登录：保存账号密码并对密码做摘要
        if (type == 2){
            // The plain password is stored before the next line replaces it with its digest; only
            // the digest goes into the request body.
            SdkUtils.setAccountPwd(userName+"&"+userPass);
            userPass = SdkUtils.md5(userPass);
        }
        loginType = type;
        //device info
        String deviceId = SdkUtils.getGuid();
        String clientId = SdkUtils.getClientId();
        String channelId = DeviceInfo.getMetaData(activity,
                "channel_id");
        String registerIp = DeviceInfo.getIpAddress(activity);
        String deviceName = Build.DEVICE;
        String sysVersion = Build.VERSION.RELEASE;
        imsi = SdkUtils.getImsi();
        imei = SdkUtils.getImei();
        String screenSize = DeviceInfo.getScreenSize(activity);
        String dpi = "" + activity.getResources().getDisplayMetrics().densityDpi;
        String language = DeviceInfo.getLanguage(activity);
        //application info
        try {
            // The mail and password pair is added only when a user name is given, so logout, which
            // passes an empty name, leaves out both.
            if (!TextUtils.isEmpty(userName)) {
                json.put("mail", userName);
                json.put("password", userPass);
            }

            // Types 3 and 4 send the third-party id captured earlier; if no flow has run, userId
            // is null and the key is left out.
            if (type == 3 || type == 4) {
                json.put("access_id", userId);

            }
            // Types 0 and -1 send the stored session instead of a register type and leave the
            // saved register type unchanged. Every other type both sends and saves it, and the
            // response handler later branches on the saved value.
            if (type != 0 && type != -1) {
                json.put("register_type", type);
                SdkUtils.setRegisterType(type);
            } else {
                json.put("access_token", SdkUtils.getAccessToken());
                json.put("uid", SdkUtils.getUid());
            }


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
        // The body is built synchronously here, before the background task starts.
        postLoginRequest();
    }

    /**
     * fb登录
     */
    public void facebookLogin(ULULoginListener listener) {
        // Opens the Facebook login screen. The result arrives later through onActivityResult,
        // which forwards code 64206 to callbackManager, so the manager created below must exist by
        // then.
        LoginManager.getInstance().logInWithReadPermissions(activity,
                Arrays.asList("public_profile", "email"));
        this.loginListener = listener;
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleLoginResult(loginResult);

                    }

                    // Cancelling notifies no listener, so the caller gets neither success nor
                    // failure.
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {
                        loginListener.onLoginFail(error.getMessage());

                    }

                    public void handleLoginResult(LoginResult loginResult) {

                        AccessToken token = loginResult.getAccessToken();
                        fetchFacebookUser(token);
                    }
                });
    }

    /**
     * 请求用户名和id
     *
     * @param token
     */
    public void fetchFacebookUser(AccessToken token) {

        // The id is saved in this controller and in SdkUtils before the profile request, so it is
        // kept even if the Graph call returns nothing.
        userId = token.getUserId();
        SdkUtils.setAccessId(userId);

        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {

                if (object != null) {
                    String userName = object.optString("name");
                    // Outside the user center, control passes to MITETORManager.thirdLogin; inside
                    // it, a User carrying only this id is reported.
                    if (!SdkUtils.isEnterUserCenter()) {
                        MITETORManager.getInstance().thirdLogin();
                    } else {
                        User user = new User();
                        user.setUid(userId);
                        loginListener.onLoginSuccess(user);
                    }
                } else {
                    // A null profile reports failure using message code 2.
                    loginListener.onLoginFail(SdkUtils.showErrorMessage(2, activity));
                }
            }
        });
        request.executeAsync();

    }

    /**
     * Must be called from the host activity's result callback. Code 10000 matches the code
     * googleLogin starts with, and code 64206 goes to the Facebook callback manager, which needs
     * facebookLogin to have run first. Any other code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignIn(task);
        } else if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getResult throws when sign-in failed or was cancelled, and the catch then reports failure.
     * Failures are reported only outside the user center, the same condition under which success
     * goes to thirdLogin.
     */
    private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                ULULogger.getInstance().error("account",
                        "si:\n" + account.getEmail());
                String accountInfo = account.getEmail() + "---Email---\n"
                        + account.getId() + "---Id---\n"
                        + account.getAccount().name + "---name---\n"
                        + account.getDisplayName() + "---Display----\n"
                        + account.getGivenName() + "--Given---\n";
                // The Google account id, not the email, becomes userId and the stored access id.
                userId = account.getId();
                SdkUtils.setAccessId(userId);
                if (!SdkUtils.isEnterUserCenter()) {
                    MITETORManager.getInstance().thirdLogin();
                } else {
                    User user = new User();
                    user.setUid(userId);
                    loginListener.onLoginSuccess(user);
                }
            } else {
                if (!SdkUtils.isEnterUserCenter()) {
                    loginListener.onLoginFail(SdkUtils.showErrorMessage(2, activity));
                }
                ULULogger.getInstance().error("account", "si为空:\n");

            }

        } catch (Exception e) {
            e.printStackTrace();
            ULULogger.getInstance().error("account", "si异常:\n");
            if (!SdkUtils.isEnterUserCenter()) {
                loginListener.onLoginFail(SdkUtils.showErrorMessage(2, activity));
            }
        }
    }

    /**
     * google 登录
     */
    public void googleLogin(ULULoginListener listener) {
        this.loginListener = listener;
        // DEFAULT_SIGN_IN plus requestEmail asks for the basic profile and the email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.
                Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Request code 10000 is what onActivityResult checks to route the result to
        // handleGoogleSignIn.
        activity.startActivityForResult(signInIntent, 10000);
    }

    /**
     * 登录请求
     */
    @SuppressLint("StaticFieldLeak")
    public void postLoginRequest() {

        // The task reads controller fields when each step runs rather than when it is created, so
        // loginType, the listeners and loginDialog must not change while a request is pending.
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress dialog is shown for types 0 to 4 only; logout and any other type
                // run without it, although the handler dismisses it in every case.
                if (loginType == 3 || loginType == 4
                        || loginType == 1 || loginType == 2
                        || loginType == 0) {
                    progressDialog.show();
                }

            }

            @Override
            protected String doInBackground(String... string) {
                return sendRequest(string);
            }

            protected String sendRequest(String... string) {
                String url;
                // For example, type 2 falls to the final branch and posts to loginUrl, while types
                // 1, 3 and 4 all post to registerUrl.
                if (loginType == 0) {
                    url = HttpUtils.autoLoginUrl;
                } else if (loginType == 3
                        || loginType == 4
                        || loginType == 1) {
                    url = HttpUtils.registerUrl;
                } else if (loginType == -1) {
                    url = HttpUtils.logoutUrl;
                } else {
                    url = HttpUtils.loginUrl;
                }
                // string[0] is the requestBody passed to execute.
                return HttpUtils.sendJsonPost(string[0], url);
            }

            @Override
            protected void onPostExecute(String value) {
                handleResponse(value);
            }

            // Called from onPostExecute, so it runs on the main thread and may touch dialogs and
            // finish the activity.
            protected void handleResponse(String value) {
                super.onPostExecute(value);
                progressDialog.dismiss();
                // An empty result means sendJsonPost failed or read an empty first line. It is
                // reported as no network, and a failed auto-login (type 0) also closes the
                // activity.
                if (TextUtils.isEmpty(value)) {
                    if (loginType == -1) {
                        logoutListener.onLogoutFail(activity.getResources().
                                getString(ResourceUtils.getStringId("ulu_no_network")));
                    } else {
                        loginListener.onLoginFail(activity.getResources().
                                getString(ResourceUtils.getStringId("ulu_no_network")));
                        if (loginType == 0) {
                            activity.finish();
                        }
                    }

                    return;
                }

                try {
                    result = new JSONObject(value);
                    // A missing status defaults to 0, which falls into the failure branch; for
                    // example, a body of {} reports showErrorMessage(0).
                    status = JsonUtils.getIntOrDefault(result, "status", 0);
                    if (status == 200) {
                        // Whether the activity closes depends on the saved register type, not on
                        // loginType. Types 2, 3 and 4 always close it; others close it only when
                        // isBinded is false.
                        if (SdkUtils.getRegisterType() == 3 ||
                                SdkUtils.getRegisterType() == 4 ||
                                SdkUtils.getRegisterType() == 2) {
                            activity.finish();
                        } else {
                            if (!SdkUtils.isBinded()) {
                                activity.finish();
                            }
                        }

                        // Only interactive requests have a dialog to dismiss.
                        if (loginType != 0 && loginType != -1) {
                            loginDialog.dismiss();
                        }
                        if (loginType == -1) {
                            logoutListener.onLogoutSuccess();
                        } else {
                            // The user is parsed from the full response with the current
                            // loginType.
                            loginListener.onLoginSuccess(
                                    SdkUtils.parseUser(loginType, result));
                        }

                        // After success is reported, a saved register type of 1 for which isBinded
                        // returns true gets the bind prompt, using the same listener.
                        if (SdkUtils.getRegisterType() == 1 && SdkUtils.isBinded()) {
                            MITETORManager.getInstance().getmBidEmail().showBindPromptDialog(loginListener,
                                    SdkUtils.getRegisterType());
                        }
                    } else {
                        if (loginType == -1) {
                            logoutListener.onLogoutFail(
                                    SdkUtils.showErrorMessage(status, activity));
                        } else {
                            // A rejected auto-login reports the failure, then logs out with a
                            // no-op listener so the stored session is cleared, and closes the
                            // activity.
                            if (loginType == 0) {
                                loginListener.onLoginFail(
                                        SdkUtils.showErrorMessage(status, activity));
                                // logout goes through submitLogin with type -1. That sets
                                // loginListener to null and loginType to -1, and starts another
                                // request whose result goes to the no-op listener.
                                logout(new ULULogoutListener() {
                                    @Override
                                    public void onLogoutSuccess() {

                                    }

                                    @Override
                                    public void onLogoutFail(String error) {

                                    }
                                });
                                activity.finish();
                            } else {
                                loginListener.onLoginFail(
                                        SdkUtils.showErrorMessage(status, activity));
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (loginType == -1) {
                        logoutListener.onLogoutFail(activity.getResources().
                                getString(ResourceUtils.getStringId("ulu_no_network")));
                    } else {
                        loginListener.onLoginFail(activity.getResources().
                                getString(ResourceUtils.getStringId("ulu_no_network")));
                        if (loginType == 0) {
                            activity.finish();
                        }
                    }

                }
            }
        }.execute(requestBody);
    }

    /**
     * Saves register type -1, sends the logout request with the current session through
     * submitLogin, then clears the stored tokens and uid. The null listener and dialog passed to
     * submitLogin are not used for type -1, which reports through logoutListener and skips the
     * dialog.
     */
    public void logout(ULULogoutListener listener){
        this.logoutListener=listener;
        SdkUtils.setRegisterType(-1);
        if(SdkUtils.getRegisterType()==3){
            LoginManager.getInstance().logOut();
        }else if(SdkUtils.getRegisterType()==4){
            googleSignInClient.signOut();
        }
        // The logout request carries the session, so it is built before the session is cleared
        submitLogin(null,-1,"","",null);
        SdkUtils.setAccessToken("");
        SdkUtils.setVerifyToken("");
        SdkUtils.setUid("");

    }

    public String getUserId() {
        return userId;
    }
}
