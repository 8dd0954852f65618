/*
 * Holds a login's uid and token as the caller sets them; both stay null until set.
 */
package com.mitetor;

/**
 * 登录用户：uid 与 token
 */
public class User {
    private String uid;
    private String token;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
