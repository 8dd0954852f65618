// Stand-in for Facebook Login (a sign-in service, not here): hands the login screen's result
// (request 64206) to the LoginManager callback registered with this manager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == LOGIN_REQUEST_CODE && LoginManager.getInstance().onActivityResult(this, resultCode, data);
    }
}
