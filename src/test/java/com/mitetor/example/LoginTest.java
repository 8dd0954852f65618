/*
 * Walks the login dialogs from GameSDKProxy.login as a player would, through guest, email, Google
 * and Facebook sign-in, registration, password recovery and email binding, and checks the
 * onLoginResult answers, toasts and what SdkUtils stores. Social sign-in screens are never run:
 * signInScreen checks the activity the SDK started for a result, and the test feeds it a cancel or
 * an intent built by answer. Accounts a test needs beforehand are made on the server through
 * account.
 */
package com.mitetor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bririrex.sdk.GameSDKProxy;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.mitetor.HttpUtils;
import com.mitetor.R;
import com.mitetor.SdkUtils;
import com.mitetor.ULUMainActivity;
import com.mitetor.WebviewActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Login and account jobs, from GameSDKProxy.login as a player goes through the dialogs. */
public class LoginTest extends HostTest {
    /**
     * Answer prefixes: code 0 means success, code 1 means failure or cancel.
     */
    static final String OK = "onLoginResult {[\"code\"]=0";
    static final String FAILED = "onLoginResult {[\"code\"]=1";

    @Test
    public void guestLoginAnswersAndPromptsToBindAnEmail() throws Exception {
        initSdk();
        openLogin();
        click(R.id.ll_guest);
        String answer = host.nextLua(OK);
        // The answer carries the user id SdkUtils stored for the guest.
        assertTrue(answer, answer.contains("[\"userId\"]=\"" + SdkUtils.getUid() + "\""));
        // A guest is then shown the prompt to bind an email.
        assertNotNull(dialog().findViewById(R.id.tv_prompt_bind));
        // Lines under the Lua bridge tag are skipped; every other log line must contain neither
        // the access token nor the verify token.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (!log.tag.equals(Cocos2dxLuaJavaBridge.TAG)) {
                assertFalse(log.msg, log.msg.contains(SdkUtils.getAccessToken()) || log.msg.contains(SdkUtils.getVerifyToken()));
            }
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp-xxhdpi")
    public void theLoginDialogScalesToAScreenWidthThatIsNoMultipleOfTheBaseDpi() throws Exception {
        initSdk();
        ULUMainActivity main = openLogin();
        // xxhdpi is density 3, so 400 dp is 1200 px; the expected density 1200/411, about 2.92,
        // makes the layout 411 dp wide.
        assertEquals(1200f / 411, main.getResources().getDisplayMetrics().density, 0.001f);
    }

    @Test
    public void registerChecksTheBoxTheEmailAndThePassword() throws Exception {
        initSdk();
        openLogin();
        // The checks run in this order and each one only toasts: agreement box, then email format,
        // then an empty password.
        click(R.id.tv_regiest);
        type(R.id.editUserName, "new@player.com");
        type(R.id.editPassword, "secret");
        click(R.id.tv_commit);
        assertTrue(toasted("Please agree to the user agreement."));
        click(R.id.iv_check);
        type(R.id.editUserName, "not-a-mail");
        click(R.id.tv_commit);
        assertTrue(toasted("Please enter a valid email address."));
        // A longer top-level domain such as .online is accepted.
        type(R.id.editUserName, "new@player.online");
        type(R.id.editPassword, "");
        click(R.id.tv_commit);
        assertTrue(toasted("Please enter a password."));
        type(R.id.editPassword, "secret");
        click(R.id.tv_commit);
        assertNotNull(host.nextLua(OK));
        // Email registration records register type 2.
        assertEquals(2, SdkUtils.getRegisterType());
    }

    @Test
    public void emailLoginAnswersCodeOneOnAWrongPasswordThenZero() throws Exception {
        initSdk();
        account("player@game.com", "right");
        openLogin();
        type(R.id.editUserName, "player@game.com");
        type(R.id.editPassword, "wrong");
        click(R.id.tv_login);
        // A wrong password answers code 1 and toasts, and the same dialog can be used again.
        assertNotNull(host.nextLua(FAILED));
        assertTrue(toasted("Wrong email or password."));
        type(R.id.editPassword, "right");
        click(R.id.tv_login);
        assertNotNull(host.nextLua(OK));
    }

    @Test
    public void theNextLoginIsAutomatic() throws Exception {
        guestLogin();
        String uid = SdkUtils.getUid();
        // With a stored session, the second login answers at once with the same uid and shows no
        // login dialog.
        openLogin();
        String answer = host.nextLua(OK);
        assertTrue(answer, answer.contains("[\"userId\"]=\"" + uid + "\""));
        assertEquals(null, dialog().findViewById(R.id.tv_login));
    }

    @Test
    public void anAutoLoginTheServerRefusesAnswersCodeOneThenTheLoginDialogShows() throws Exception {
        guestLogin();
        JSONObject session = new JSONObject().put("access_token", SdkUtils.getAccessToken());
        // Logging the session out on the server makes the stored session invalid.
        HttpUtils.sendJsonPost(session.toString(), HttpUtils.logoutUrl);
        ULUMainActivity auto = openLogin();
        // The refused auto-login answers code 1 and closes its activity; only the next login shows
        // the manual dialog.
        assertNotNull(host.nextLua(FAILED));
        assertTrue(auto.isFinishing());
        openLogin();
        assertNotNull(dialog().findViewById(R.id.tv_login));
    }

    @Test
    public void googleLoginRegistersItsAccountAndACancelFails() throws Exception {
        initSdk();
        ULUMainActivity main = openLogin();
        click(R.id.ll_google_login);
        // Google sign-in starts with request code 10000, and a cancel answers code 1.
        Intent signIn = signInScreen(host, main, 10000, GoogleSignInClient.ACTION_SIGN_IN);
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertNotNull(host.nextLua(FAILED));
        click(R.id.ll_google_login);
        signIn = signInScreen(host, main, 10000, GoogleSignInClient.ACTION_SIGN_IN);
        // A successful answer gives register type 4, with the answer's id as the access id.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, answer("g-1"));
        assertNotNull(host.nextLua(OK));
        assertEquals(4, SdkUtils.getRegisterType());
        assertEquals("g-1", SdkUtils.getAccessId());
    }

    @Test
    public void facebookLoginRegistersItsAccount() throws Exception {
        initSdk();
        ULUMainActivity main = openLogin();
        click(R.id.ll_faccebook_login);
        // Facebook uses request code 64206 and register type 3.
        Intent login = signInScreen(host, main, 64206, LoginManager.ACTION_LOGIN);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, answer("fb-7"));
        assertNotNull(host.nextLua(OK));
        assertEquals(3, SdkUtils.getRegisterType());
        assertEquals("fb-7", SdkUtils.getAccessId());
    }

    @Test
    public void findPasswordChecksTheMailedCodeThenTheNewPasswordLogsIn() throws Exception {
        initSdk();
        account("lost@game.studio", "old");
        openLogin();
        click(R.id.tv_find_password);
        type(R.id.editUserName, "lost@game.studio");
        click(R.id.tv_commit);
        String code = awaitCodeDialog("lost@game.studio");
        // Picks a code that is surely wrong: 111111 if the mailed code is 000000, otherwise
        // 000000.
        submitCode(code.equals("000000") ? "111111" : "000000", "new");
        assertTrue(toasted("The verification code is wrong."));
        submitCode(code, "new");
        assertTrue(toasted("Password changed."));
        // After the change the login dialog returns, and logging in from it succeeds.
        host.runUntil(() -> dialog().findViewById(R.id.tv_login) != null, 5000);
        click(R.id.tv_login);
        assertNotNull(host.nextLua(OK));
    }

    @Test
    public void aGuestBindsAnEmailFromThePromptAndThenLogsInWithIt() throws Exception {
        guestLogin();
        click(R.id.tv_prompt_bind);
        type(R.id.editUserName, "guest@game.com");
        click(R.id.tv_commit);
        submitCode(awaitCodeDialog("guest@game.com"), "kept");
        assertTrue(toasted("Bound."));
        // Binding changes the guest's register type to 2.
        assertEquals(2, SdkUtils.getRegisterType());
        JSONObject login = new JSONObject().put("mail", "guest@game.com").put("password", SdkUtils.md5("kept"));
        // A direct server login with the bound email and the md5 of the new password returns the
        // guest's own uid, so binding kept the same account.
        JSONObject answer = new JSONObject(HttpUtils.sendJsonPost(login.toString(), HttpUtils.loginUrl));
        assertEquals(SdkUtils.getUid(), answer.getJSONObject("data").getString("uid"));
    }

    @Test
    public void closingTheLoginDialogAnswersCodeOne() throws Exception {
        initSdk();
        ULUMainActivity main = openLogin();
        // The close button answers code 1 and finishes the login activity.
        click(R.id.iv_login_close);
        assertNotNull(host.nextLua(FAILED));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theUserAgreementOpensThePolicyPageForTheDeviceLanguage() throws Exception {
        initSdk();
        openLogin();
        click(R.id.tv_regiest);
        click(R.id.tv_user_web);
        WebviewActivity page = startNext(WebviewActivity.class);
        // The test device locale is English, so en.html is appended to the policy URL.
        assertEquals(HttpUtils.policyUrl + "en.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.user_webview)).getLastLoadedUrl());
    }

    @Test
    public void logoutAnswersOnLogoutResult() throws Exception {
        // Logout needs no initSdk and answers code 0.
        GameSDKProxy.logout("", 3);
        assertNotNull(host.nextLua("onLogoutResult {[\"code\"]=0"));
    }

    /**
     * Waits up to five seconds for an activity started for a result, checks its request code and
     * action, and returns its intent so the test can feed a result back.
     */
    static Intent signInScreen(Host host, Activity main, int requestCode, String action) throws Exception {
        host.runUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(action, started.intent.getAction());
        return started.intent;
    }

    static Intent answer(String id) {
        return new Intent().putExtra("id", id).putExtra("email", id + "@mail.com").putExtra("name", "Player " + id);
    }
}
