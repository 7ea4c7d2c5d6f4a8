/*
 * Holds the host Activity and the app version string, both fixed at construction, for the core
 * services and the analytics agents.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;

public class PublishingSDKAppInfo {
    private final Activity mActivity;
    private final String mAppVer;

    public PublishingSDKAppInfo(Activity activity, String appVer) {
        this.mActivity = activity;
        this.mAppVer = appVer;
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    public String getAppVer() {
        return this.mAppVer;
    }
}
