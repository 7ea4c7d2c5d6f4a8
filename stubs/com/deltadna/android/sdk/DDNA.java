// Stand-in for the DeltaDNA Android SDK (no reachable registry serves it): it keeps the SDK's state
// and, in place of the collect service, writes each uploaded event as one JSON line to the log.
package com.deltadna.android.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.deltadna.android.sdk.exceptions.NotInitialisedException;
import com.deltadna.android.sdk.listeners.EngageListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DDNA {
    private static final String TAG = "DDNA";
    private static final String USER_ID = "userId";
    private static DDNA sInstance;

    private final Configuration mConfiguration;
    private final Settings mSettings = new Settings();
    private boolean mStarted;
    private String mUserId;
    private String mSessionId;

    private DDNA(Configuration configuration) {
        mConfiguration = configuration;
    }

    public static DDNA instance() {
        if (sInstance == null) {
            throw new NotInitialisedException();
        }
        return sInstance;
    }

    public static void initialise(Configuration configuration) {
        sInstance = new DDNA(configuration);
    }

    public Settings getSettings() {
        return mSettings;
    }

    public void startSdk() {
        SharedPreferences prefs = mConfiguration.mApplication.getSharedPreferences("deltadna", Context.MODE_PRIVATE);
        mUserId = prefs.getString(USER_ID, null);
        if (mUserId == null) {
            mUserId = UUID.randomUUID().toString();
            prefs.edit().putString(USER_ID, mUserId).apply();
        }
        mStarted = true;
        newSession();
        if (mSettings.mDebugMode) {
            Log.d(TAG, "started " + mConfiguration.mEnvironmentKey + " v" + mConfiguration.mClientVersion + " for user " + mUserId
                    + ", uploads every " + mSettings.mUploadRepeatRateSeconds + "s");
        }
    }

    public void stopSdk() {
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void newSession() {
        mSessionId = UUID.randomUUID().toString();
    }

    public String getUserId() {
        return mUserId;
    }

    public String getRegistrationId() {
        // No push service here.
        return null;
    }

    public void recordEvent(String eventName) {
        recordEvent(new Event(eventName));
    }

    public void recordEvent(Event event) {
        if (!mStarted) {
            Log.w(TAG, "SDK not started, dropping " + event.mName);
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONObject body = new JSONObject()
                    .put("eventName", event.mName)
                    .put("userID", mUserId)
                    .put("sessionID", mSessionId)
                    .put("eventTimestamp", format.format(new Date()))
                    .put("eventParams", event.mParams);
            Log.i(TAG, "POST " + mConfiguration.mCollectUrl + "/" + mConfiguration.mEnvironmentKey + " " + body);
        } catch (JSONException e) {
            Log.w(TAG, "dropping " + event.mName, e);
        }
    }

    /**
     * Unlike the DeltaDNA SDK, which sends the request to the Engage service and hands its
     * decision to the listener, this stub never contacts a server; it builds the response locally,
     * holding only the decision point and parameters it was given, and calls onCompleted before
     * returning.
     */
    public void requestEngagement(Engagement engagement, EngageListener<Engagement> listener) {
        if (mConfiguration.mEngageUrl == null) {
            listener.onError(new IllegalStateException("no engage URL configured"));
            return;
        }
        try {
            engagement.mResponse = new JSONObject()
                    .put("decisionPoint", engagement.mDecisionPoint)
                    .put("parameters", engagement.mParams);
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }
        listener.onCompleted(engagement);
    }

    public static class Configuration {
        final Application mApplication;
        final String mEnvironmentKey;
        final String mCollectUrl;
        final String mEngageUrl;
        String mClientVersion;

        public Configuration(Application application, String environmentKey, String collectUrl, String engageUrl) {
            mApplication = application;
            mEnvironmentKey = environmentKey;
            mCollectUrl = collectUrl;
            mEngageUrl = engageUrl;
        }

        public Configuration clientVersion(String clientVersion) {
            mClientVersion = clientVersion;
            return this;
        }
    }

    public static class Settings {
        boolean mDebugMode;
        int mUploadRepeatRateSeconds;

        public void setDebugMode(boolean debugMode) {
            mDebugMode = debugMode;
        }

        public void setBackgroundEventUploadRepeatRateSeconds(int seconds) {
            mUploadRepeatRateSeconds = seconds;
        }
    }
}
