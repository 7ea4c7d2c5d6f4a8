/*
 * Process-wide holder of the core services. start builds them around one LocalStorage that
 * UserData, PSDKTimeManager and AppLifeCycleMgr share, so the user ID, the install time and the
 * session count live in the same preferences file. instance returns null before start, and each
 * call to start replaces the previous instance with fresh services.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.core.utils.LocalStorage;

/** The SDK's core services; the game starts it once with its PublishingSDKAppInfo. */
public class ServiceManager {
    private static ServiceManager sInstance;
    private final UserData mUserData;
    private final PSDKTimeManager mTimeManager;
    private final AppLifeCycleMgr mAppLifeCycleMgr;
    private RuntimeConfig mRuntimeConfig;

    private ServiceManager(PublishingSDKAppInfo appInfo) {
        LocalStorage localStorage = new LocalStorage(appInfo.getActivity());
        this.mUserData = new UserData(localStorage);
        this.mTimeManager = new PSDKTimeManager(localStorage);
        // The time manager must exist first, because the lifecycle manager resets its session
        // clock on each new session.
        this.mAppLifeCycleMgr = new AppLifeCycleMgr(appInfo.getActivity(), localStorage, this.mTimeManager);
    }

    public static ServiceManager start(PublishingSDKAppInfo appInfo) {
        sInstance = new ServiceManager(appInfo);
        return sInstance;
    }

    public static ServiceManager instance() {
        return sInstance;
    }

    public UserData getUserData() {
        return this.mUserData;
    }

    /** Null until the game hands in its runtime config. */
    public RuntimeConfig getRuntimeConfig() {
        return this.mRuntimeConfig;
    }

    public void setRuntimeConfig(RuntimeConfig runtimeConfig) {
        this.mRuntimeConfig = runtimeConfig;
    }

    public AppLifeCycleMgr getAppLifeCycleMgr() {
        return this.mAppLifeCycleMgr;
    }

    public PSDKTimeManager getTimeManager() {
        return this.mTimeManager;
    }
}
