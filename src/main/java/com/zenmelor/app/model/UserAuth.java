/*
 * Links a UID to an application user id and records which provider it belongs to. The constants
 * are provider identifier strings; the email sign-in constant holds the string "password".
 */
package com.zenmelor.app.model;

public class UserAuth {

    public static final String AUTH_EMAIL = "password";
    public static final String AUTH_FACEBOOK = "facebook.com";
    public static final String AUTH_GOOGLE = "google.com";
    public static final String AUTH_TWITTER = "twitter.com";

    private String mUID;
    private String mUserId;
    private String mProvider;

    public String getUID() {
        return mUID;
    }

    public void setUID(String UID) {
        mUID = UID;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String provider) {
        mProvider = provider;
    }
}
