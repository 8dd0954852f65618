// Stand-in for Facebook Login (a sign-in service, not here): the token the login screen answers.
package com.facebook;

public class AccessToken {
    private final String userId;
    final String name;

    public AccessToken(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }
}
