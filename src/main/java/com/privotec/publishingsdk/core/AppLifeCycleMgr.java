/*
 * Forwards start, resume, pause and stop of one Activity to the registered listeners, ignores
 * every other Activity in the application, and keeps a persisted session counter. Each resume is
 * tagged with a state: the first after construction is ALCRS_RESTART_APP, the first after a stop
 * is ALCRS_NEW_SESSION, and every other one is ALCRS_RESUME. Any resume that is not ALCRS_RESUME
 * raises the stored count and restarts PSDKTimeManager's session clock before the listeners hear
 * of it, so they read fresh session values.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.privotec.publishingsdk.core.utils.LocalStorage;

import java.util.ArrayList;
import java.util.List;

/** Passes the game's Activity lifecycle on to its listeners and counts the sessions. */
public class AppLifeCycleMgr implements Application.ActivityLifecycleCallbacks {
    /**
     * Key under which LocalStorage keeps the session count across launches.
     */
    private static final String SESSION_NUMBER = "psdkSessionNumber";

    public interface AppLifeCycleListener {
        void onStart();

        void onResume(AppLifeCycleResumeState lastResumeState, Object param);

        void onPaused();

        void onStop();
    }

    private final Activity mActivity;
    private final LocalStorage mLocalStorage;
    private final PSDKTimeManager mTimeManager;
    private final List<AppLifeCycleListener> mListeners = new ArrayList<>();
    private AppLifeCycleResumeState mNextResumeState = AppLifeCycleResumeState.ALCRS_RESTART_APP;

    AppLifeCycleMgr(Activity activity, LocalStorage localStorage, PSDKTimeManager timeManager) {
        this.mActivity = activity;
        this.mLocalStorage = localStorage;
        this.mTimeManager = timeManager;
        // Registering in the constructor means callbacks arrive only for lifecycle events after
        // construction.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void register(AppLifeCycleListener listener) {
        this.mListeners.add(listener);
    }

    /** The sessions started since install. */
    public long getSessionNumber() {
        return this.mLocalStorage.getLong(SESSION_NUMBER, 0);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == this.mActivity) {
            for (AppLifeCycleListener listener : this.mListeners) {
                listener.onStart();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != this.mActivity) {
            return;
        }
        // The state is read and then reset to ALCRS_RESUME before the listeners run, so a pause
        // followed by a resume without a stop stays in the same session. For example, start,
        // resume, pause, resume gives RESTART_APP and then RESUME, and adds one session to the
        // count.
        AppLifeCycleResumeState state = this.mNextResumeState;
        this.mNextResumeState = AppLifeCycleResumeState.ALCRS_RESUME;
        if (state != AppLifeCycleResumeState.ALCRS_RESUME) {
            this.mLocalStorage.setLong(SESSION_NUMBER, getSessionNumber() + 1);
            this.mTimeManager.startSession();
        }
        for (AppLifeCycleListener listener : this.mListeners) {
            listener.onResume(state, null);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == this.mActivity) {
            for (AppLifeCycleListener listener : this.mListeners) {
                listener.onPaused();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == this.mActivity) {
            // Only a stop marks the next resume as a new session; a pause alone never does.
            this.mNextResumeState = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
            for (AppLifeCycleListener listener : this.mListeners) {
                listener.onStop();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
