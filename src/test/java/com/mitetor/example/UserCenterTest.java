/*
 * Exercises the user centre, switch account, the customer-service web page and its chrome client
 * through the HostTest harness. Sign-in screens are answered by hand with Robolectric's
 * receiveResult, using the signInScreen and answer helpers from LoginTest. Most tests start with a
 * guest login and open the centre through openUserCenter, which first waits for the Google bind
 * label to be filled in. Each outcome is checked through visible labels, toasts, Lua answers or
 * direct HttpUtils posts.
 */
package com.mitetor.example;

import static com.mitetor.example.LoginTest.answer;
import static com.mitetor.example.LoginTest.signInScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.bririrex.sdk.GameSDKProxy;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.mitetor.HttpUtils;
import com.mitetor.R;
import com.mitetor.SdkUtils;
import com.mitetor.UserCenterActivity;
import com.mitetor.WebviewActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** User centre, switch account, customer service and the web page helpers. */
public class UserCenterTest extends HostTest {

    private UserCenterActivity openUserCenter() throws Exception {
        GameSDKProxy.showUserCenter("");
        UserCenterActivity centre = startNext(UserCenterActivity.class);
        // Either text is accepted, since a guest shows Bind and a Google-signed user shows Unbind.
        assertTrue(shows(centre, R.id.tv_go_binder_google, "Bind", "Unbind"));
        return centre;
    }

    /**
     * Polls through host.runUntil for up to 5000 ms until the view's text equals one of the given
     * texts. The view is looked up only once, before polling starts.
     */
    private boolean shows(Activity centre, int id, String... texts) throws Exception {
        TextView view = centre.findViewById(id);
        return host.runUntil(() -> java.util.Arrays.asList(texts).contains(view.getText().toString()), 5000);
    }

    @Test
    public void aGuestBindsGoogleAndFacebookAndUnbindsFacebook() throws Exception {
        guestLogin();
        UserCenterActivity centre = openUserCenter();
        assertEquals("Guest/Not safe", ((TextView) centre.findViewById(R.id.user_satue)).getText().toString());
        centre.findViewById(R.id.tv_go_binder_google).performClick();
        // 10000 and 64206 are the request codes the sign-in screens are expected under. 64206 is
        // CallbackManager.LOGIN_REQUEST_CODE, which routes the result to the Facebook callback.
        Intent signIn = signInScreen(host, centre, 10000, GoogleSignInClient.ACTION_SIGN_IN);
        shadowOf(centre).receiveResult(signIn, Activity.RESULT_OK, answer("g-2"));
        assertTrue(shows(centre, R.id.tv_go_binder_google, "Unbind"));
        centre.findViewById(R.id.tv_go_binder_facebook).performClick();
        Intent login = signInScreen(host, centre, 64206, LoginManager.ACTION_LOGIN);
        shadowOf(centre).receiveResult(login, Activity.RESULT_OK, answer("fb-2"));
        assertTrue(shows(centre, R.id.tv_go_binder_facebook, "Unbind"));
        // A second click on the label, which now reads Unbind, unbinds Facebook. Google is still
        // bound, so this is not the last way into the account and it must succeed.
        centre.findViewById(R.id.tv_go_binder_facebook).performClick();
        assertTrue(toasted("Unbound."));
        assertTrue(shows(centre, R.id.tv_go_binder_facebook, "Bind"));
    }

    @Test
    public void theLastWayInStaysAndAnIdBoundElsewhereIsRefused() throws Exception {
        // Registering another account on the Facebook id fb-taken before this user exists makes
        // the later Facebook bind below hit an id that is already bound.
        JSONObject other = new JSONObject().put("register_type", 3).put("access_id", "fb-taken");
        initSdk();
        HttpUtils.sendJsonPost(other.toString(), HttpUtils.registerUrl);
        Activity main = openLogin();
        click(R.id.ll_google_login);
        shadowOf(main).receiveResult(signInScreen(host, main, 10000, GoogleSignInClient.ACTION_SIGN_IN),
                Activity.RESULT_OK, answer("g-3"));
        host.nextLua("onLoginResult {[\"code\"]=0");
        UserCenterActivity centre = openUserCenter();
        // A Google account is shown as Safe, whereas the guest in the first test shows Guest/Not
        // safe.
        assertEquals("Safe", ((TextView) centre.findViewById(R.id.user_satue)).getText().toString());
        // Google is the only way into this account, so trying to unbind it must be refused with a
        // toast.
        centre.findViewById(R.id.tv_go_binder_google).performClick();
        assertTrue(toasted("This is the last way into the account and cannot be unbound."));
        centre.findViewById(R.id.tv_go_binder_facebook).performClick();
        shadowOf(centre).receiveResult(signInScreen(host, centre, 64206, LoginManager.ACTION_LOGIN),
                Activity.RESULT_OK, answer("fb-taken"));
        assertTrue(toasted("This account is already bound."));
    }

    @Test
    public void aGuestBindsAMailThenFindsThePassword() throws Exception {
        guestLogin();
        UserCenterActivity centre = openUserCenter();
        assertTrue(shows(centre, R.id.tv_bind_mail, "Bind"));
        centre.findViewById(R.id.tv_bind_mail).performClick();
        type(R.id.editUserName, "centre@game.com");
        click(R.id.tv_commit);
        // The code dialog must name the mail typed above. The second argument to submitCode is the
        // password, as the md5 login at the end shows.
        submitCode(awaitCodeDialog("centre@game.com"), "first");
        // Once a mail is bound, the same label switches from Bind to Find password.
        assertTrue(shows(centre, R.id.tv_bind_mail, "Find password"));
        centre.findViewById(R.id.tv_bind_mail).performClick();
        type(R.id.editUserName, "centre@game.com");
        click(R.id.tv_commit);
        submitCode(awaitCodeDialog("centre@game.com"), "second");
        assertTrue(toasted("Password changed."));
        // This login only answers status 200 if the find-password flow stored md5("second") as the
        // new password.
        JSONObject login = new JSONObject().put("mail", "centre@game.com").put("password", SdkUtils.md5("second"));
        assertTrue(HttpUtils.sendJsonPost(login.toString(), HttpUtils.loginUrl).contains("\"status\":200"));
    }

    @Test
    public void logoutInTheUserCentreAnswersOnLogoutResult() throws Exception {
        guestLogin();
        // The session is captured before logout so it can be replayed afterwards. After logout,
        // the test expects autoLogin with this session to answer status 40008.
        JSONObject session = new JSONObject().put("access_token", SdkUtils.getAccessToken()).put("uid", SdkUtils.getUid());
        openUserCenter().findViewById(R.id.tv_logout).performClick();
        assertNotNull(host.nextLua("onLogoutResult {[\"code\"]=0"));
        assertTrue(HttpUtils.sendJsonPost(session.toString(), HttpUtils.autoLoginUrl).contains("\"status\":40008"));
    }

    @Test
    public void switchAccountAnswersItsCallbackAndCodeOneWithoutServer() throws Exception {
        guestLogin();
        // switchAccount opens the user centre, and its logout answers the Lua function named by
        // the callback id (9 here), not onLogoutResult.
        GameSDKProxy.switchAccount("", 9);
        startNext(UserCenterActivity.class).findViewById(R.id.tv_logout).performClick();
        assertNotNull(host.nextLua("function 9 {[\"code\"]=0"));
        GameSDKProxy.switchAccount("", 11);
        UserCenterActivity centre = startNext(UserCenterActivity.class);
        // Closing the host after the centre opens leaves the logout with no server, so callback 11
        // must get code 1.
        host.close();
        centre.findViewById(R.id.tv_logout).performClick();
        assertNotNull(host.nextLua("function 11 {[\"code\"]=1"));
    }

    private WebviewActivity openKeFu() throws Exception {
        // The apostrophe in Hero's must come back intact from the JavaScript string parsed below.
        GameSDKProxy.showKeFu("{\"serverId\":\"1\",\"serverName\":\"S1\",\"roleName\":\"Hero's\",\"vipLevel\":3,"
                + "\"roleLevel\":\"20\",\"versionCode\":\"5\",\"roleId\":\"42\"}");
        return startNext(WebviewActivity.class);
    }

    @Test
    public void customerServiceHandsTheCommunityPageTheUserInfoOnly() throws Exception {
        guestLogin();
        WebviewActivity page = openKeFu();
        WebView web = page.findViewById(R.id.user_webview);
        ShadowWebView shadow = shadowOf(web);
        // The first load goes to communityUrl with the parameters in a query string.
        assertTrue(shadow.getLastLoadedUrl().startsWith(HttpUtils.communityUrl + "?"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
        // A page finishing on another host must not get the user info: the last load still starts
        // with communityUrl and no script has been evaluated.
        shadow.getWebViewClient().onPageFinished(web, "https://other.studio.example/community/index.html");
        assertTrue(shadow.getLastLoadedUrl().startsWith(HttpUtils.communityUrl));
        assertEquals(null, shadow.getLastEvaluatedJavascript());
        // getUserInfo is only evaluated once the finished URL is the loaded community page.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        String call = shadow.getLastEvaluatedJavascript();
        assertTrue(call, call.startsWith("getUserInfo(\"{") && call.endsWith(")"));
        // The argument is JSON text inside a JavaScript string literal. JSONTokener reads that
        // literal as a string, which is then parsed as the info object.
        JSONObject info = new JSONObject((String) new JSONTokener(call.substring("getUserInfo(".length(), call.length() - 1)).nextValue());
        assertEquals("Hero's", info.getString("roleName"));
        assertEquals("42", info.getString("roleId"));
        // uid and token must match the guest session, so the page can tell which account is
        // asking.
        assertEquals(SdkUtils.getUid(), info.getString("uid"));
        assertEquals(SdkUtils.getAccessToken(), info.getString("token"));
        assertEquals(1, info.getInt("channelId"));
    }

    @Test
    public void thePageGetsAnAlertDialogAndTheChosenFile() throws Exception {
        guestLogin();
        WebviewActivity page = openKeFu();
        WebView web = page.findViewById(R.id.user_webview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] confirmed = new boolean[1];
        // The JsResult is built with a receiver that sets the flag on confirm. Clicking the
        // dialog's positive button must set that flag within 2000 ms.
        chrome.onJsAlert(web, "page", "hello", new JsResult(r -> confirmed[0] = true));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> confirmed[0], 2000));
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // onShowFileChooser must return true, which keeps the callback for later, and must start
        // an activity for result with the chooser intent.
        assertTrue(chrome.onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        }));
        // The started intent is answered with RESULT_OK and a content Uri as its data, and that
        // Uri must arrive as the callback's first element.
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);
    }
}
