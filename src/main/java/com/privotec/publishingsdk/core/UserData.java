/*
 * Reads and writes the user ID in LocalStorage, so it survives relaunches; getUserId returns null
 * until setUserId has stored one.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.core.utils.LocalStorage;

public class UserData {
    private static final String USER_ID = "psdkUserId";
    private final LocalStorage mLocalStorage;

    UserData(LocalStorage localStorage) {
        this.mLocalStorage = localStorage;
    }

    /** Null until the game gives the user's ID. */
    public String getUserId() {
        return this.mLocalStorage.getString(USER_ID);
    }

    public void setUserId(String userId) {
        this.mLocalStorage.setString(USER_ID, userId);
    }
}
