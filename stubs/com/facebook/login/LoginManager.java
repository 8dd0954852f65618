// Stand-in for Facebook Login (a sign-in service, not here): starts the login screen for result
// 64206; its answer carries the extras id, email and name, and a missing answer is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Fires an intent by action instead of Facebook's login activity and keeps one callback per
 * CallbackManager. Its logOut does nothing, whereas Facebook's clears the current access token.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private static LoginManager instance;
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public boolean onActivityResult(CallbackManager callbackManager, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (callback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("id") == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("id"), data.getStringExtra("name"))));
        }
        return true;
    }

    public void logOut() {
    }
}
