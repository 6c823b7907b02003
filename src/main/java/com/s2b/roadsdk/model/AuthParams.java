/*
 * Carries the type, user id, token and token expiry of an authentication. The fields start as
 * empty strings, and isEmpty reports when none of them is set.
 */
package com.s2b.roadsdk.model;

import android.text.TextUtils;

public class AuthParams {
    public static final String TYPE_SMS = "TYPE_SMS";
    
    /**
     * The empty-string defaults keep the getters from returning null on an instance built with the
     * no-argument constructor and no setters.
     */
    private String type = "";
    private String userId = "";
    private String userToken = "";
    private String userTokenExpired = "";
    
    public AuthParams() {
    }
    
    /**
     * Stores the arguments as given, so fields may be null after this constructor.
     */
    public AuthParams(String type, String userId, String userToken, String userTokenExpired) {
        this.type = type;
        this.userId = userId;
        this.userToken = userToken;
        this.userTokenExpired = userTokenExpired;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserToken() {
        return userToken;
    }
    
    public String getUserTokenExpired() {
        return userTokenExpired;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }
    
    public void setUserTokenExpired(String userTokenExpired) {
        this.userTokenExpired = userTokenExpired;
    }
    
    /**
     * True only when all four fields are null or empty. A single non-empty field makes it false.
     */
    public Boolean isEmpty() {
        return TextUtils.isEmpty(type)
                && TextUtils.isEmpty(userId)
                && TextUtils.isEmpty(userToken)
                && TextUtils.isEmpty(userTokenExpired);
    }
}
