// Stand-in for Google Sign-In (a sign-in service, not here): the account the sign-in screen answers.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * getGivenName takes the display name's first word, whereas Google returns the profile's given
 * name.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return displayName == null ? null : displayName.split(" ")[0];
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
