/*
 * Bridges the publishing SDK's analytics layer to the deltaDNA SDK. Configuration decides whether
 * this device reports at all, and events, engagements and attribution data are then forwarded to
 * the shared DDNA singleton. agentConfigure gates activation on four things: an activate-all flag,
 * a stored lockout flag, a key remembered in shared preferences, and a percentage lottery held on
 * the first session after install. Only then does it initialise and start the SDK. Until a user ID
 * is known and the SDK is running, the inherited mStoreEventsMode flag is set so events are held.
 * Event parameters are filled in by agentModifyParams and agentLogEvent, and lifecycle callbacks
 * open new DDNA sessions and send gameStarted and gameEnded.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.Params;
import com.deltadna.android.sdk.exceptions.NotInitialisedException;
import com.deltadna.android.sdk.helpers.ClientInfo;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DeltaDNAAgent extends AnalyticsAgent {
    private static final String COLLECT_HOSTNAME = "collectUrl";
    private static final String ENGAGE_HOSTNAME = "engageUrl";
    /**
     * Local-storage flag name. Once it is set, this device stays out of reporting unless the
     * activate-all setting is on.
     */
    private static final String LOCK = "ddnaLock";
    private static final String NOT_AVAILABLE = "NA";
    /**
     * Read from config. It is cleared once the activation step in agentConfigure runs, or when a
     * later session resumes.
     */
    private boolean mFirstSessionAfterInstall;
    /**
     * Lets onResume skip the very first enabled resume after construction.
     */
    private boolean mFirstTime;
    /**
     * Extra fields merged into outgoing event parameters by agentModifyParams. addExtras adds to
     * them.
     */
    private JSONObject mExtras;
    /**
     * User ID sent as ttID. While it is null, determineStorageMode keeps the agent storing events.
     */
    private String mTTID;
    private static final String TAG = DeltaDNAAgent.class.getSimpleName();
    /**
     * Config key for the percentage of new installs that win the lottery. The same string is also
     * the shared-preferences key under which the activating key is saved.
     */
    private static final String USER_ENABLE_PERCENTAGE = "activateUsers";
    private static final String ACTIVATE_ALL_USERS = "activateAllUsers";
    /**
     * Config key for the background upload repeat rate in seconds, default 30.
     */
    private static final String FLUSH_RATE = "flushRate";

    @Override
    public void onPaused() {
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected String getServiceParamKey() {
        return "deltaDna";
    }

    /**
     * Starts with empty extras and mFirstTime set. The first-install flag comes from the shared
     * config and defaults to false.
     */
    public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
        super(appInfo, config, storageManager, appLifeCycleMgr, delegate);
        this.mFirstTime = true;
        this.mFirstSessionAfterInstall = this.mConfig.getBool("isFirstSessionAfterInstall", false);
        this.mExtras = new JSONObject();
    }

    @Override
    public void addExtras(JSONObject params) {
        // Merges the new extras into the ones already held rather than replacing them.
        this.mExtras = Utils.mergeJsons(this.mExtras, params, false);
    }

    @Override
    protected boolean agentConfigure(boolean forceReconfigure) {
        LocalStorage ls = new LocalStorage(this.mAppInfo.getActivity());
        // Runs before the SDK is started, so the ttID is already current when determineStorageMode
        // is called again below.
        updateTTID();
        ConfigurationFetcherHelper agentConfig = this.mConfig.getHelper(getServiceParamKey());
        boolean activateAllUsers = agentConfig.getBool(ACTIVATE_ALL_USERS, false);
        // Proceeds if every user is activated, or if this device was never locked out by an
        // earlier key change.
        if (activateAllUsers || !ls.getBoolean(LOCK, false)) {
            String keyFromPersistency = getKeyFromPersistency();
            // With a differing stored key, the running SDK is stopped. Without activate-all, the
            // lock is then written and configuration fails on this and every later run.
            if (keyFromPersistency != null && !this.mKey.equals(keyFromPersistency)) {
                // the configured key changed since it was stored
                if (getDDNAInstance() != null) {
                    getDDNAInstance().stopSdk();
                }
                if (!activateAllUsers) {
                    ls.setBoolean(LOCK, true);
                    return false;
                }
            }
            // Activation happens in three cases: activate-all; a first session with no stored key,
            // which is a lottery candidate; or a stored key equal to the configured one, meaning
            // an earlier winner. Any other case, such as a later session that never stored a key,
            // returns true without starting the SDK.
            if (activateAllUsers || ((this.mFirstSessionAfterInstall && keyFromPersistency == null) || (this.mKey != null && keyFromPersistency != null && this.mKey.equals(keyFromPersistency)))) {
                boolean lotteryWin = false;
                String collectHostname = agentConfig.getString(COLLECT_HOSTNAME);
                String engageHostname = agentConfig.getString(ENGAGE_HOSTNAME);
                // Defaults to 100, so a missing setting lets every new install win.
                int newUserEnablePercentage = agentConfig.getInt(USER_ENABLE_PERCENTAGE, 100);
                if (activateAllUsers) {
                    lotteryWin = true;
                    logKeyToPersistency(this.mKey);
                } else if (this.mFirstSessionAfterInstall) {
                    Log.v(TAG, "Performing lottery - percentage is set to " + newUserEnablePercentage);
                    // Draws 1 to 100, so a percentage of 100 or more always wins and 0 never does;
                    // with 30, the draws 1 to 30 win, which is 30 of 100 values.
                    int randInt = new Random().nextInt(100) + 1;
                    if (randInt <= newUserEnablePercentage) {
                        logKeyToPersistency(this.mKey);
                        lotteryWin = true;
                        Log.v(TAG, "lottery won");
                    }
                } else {
                    Log.v(TAG, "Not performing lottery since this is not first install.");
                }
                // Cleared so a later reconfigure in this run never draws again.
                this.mFirstSessionAfterInstall = false;
                // A lottery loser has no stored key and stays off. A returning winner has one and
                // continues even though lotteryWin is false.
                if (!lotteryWin && keyFromPersistency == null) {
                    Log.v(TAG, "Disabling Delta DNA since did not win lottery");
                    return false;
                }
                // DDNA is a process-wide singleton, so an instance that is already started is
                // reused rather than initialised again.
                if (getDDNAInstance() == null || !getDDNAInstance().isStarted()) {
                    Log.v(TAG, "Initializing Delta DNA SDK");
                    // Uses the application context with the configured key and the collect and
                    // engage hosts.
                    DDNA.Configuration config = new DDNA.Configuration(this.mAppInfo.getActivity().getApplication(), this.mKey, collectHostname, engageHostname);
                    config.clientVersion(this.mAppInfo.getAppVer());
                    DDNA.initialise(config);
                }
                if (getDDNAInstance() != null) {
                    getDDNAInstance().getSettings().setDebugMode(true);
                    getDDNAInstance().getSettings().setBackgroundEventUploadRepeatRateSeconds(agentConfig.getInt(FLUSH_RATE, 30));
                    getDDNAInstance().startSdk();
                    // Called after startSdk, so isStarted is already true and stored events can be
                    // released once a ttID exists.
                    determineStorageMode();
                }
                return true;
            }
            return true;
        }
        Log.v(TAG, "user is locked out of delta dna reporting. this happens when configuration changes.");
        return false;
    }

    /**
     * Returns the key saved by a lottery win or an activate-all start; null means this device
     * never activated.
     */
    private String getKeyFromPersistency() {
        SharedPreferences prefs = this.mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", Context.MODE_PRIVATE);
        return prefs.getString(USER_ENABLE_PERCENTAGE, null);
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences update at once, so
     * getKeyFromPersistency sees the key immediately.
     */
    private void logKeyToPersistency(String key) {
        SharedPreferences prefs = this.mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_ENABLE_PERCENTAGE, key);
        editor.apply();
    }

    @Override
    protected boolean agentLogEvent(String eventName, JSONObject params) {
        validateParams(eventName, params);
        try {
            // When DDNA was never initialised, nothing is sent and false is returned. Any
            // exception while filling or recording is logged and also returns false.
            if (getDDNAInstance() != null) {
                // idfa is always overwritten with NA. The fields below are filled only when
                // missing or JSON null, since isNull covers both.
                params.put("idfa", NOT_AVAILABLE);
                if (params.isNull("ttID")) {
                    params.put("ttID", this.mTTID);
                }
                if (params.isNull("appVersion") && this.mAppInfo != null && this.mAppInfo.getAppVer() != null) {
                    params.put("appVersion", this.mAppInfo.getAppVer());
                }
                if (params.isNull("gldVersion")) {
                    params.put("gldVersion", NOT_AVAILABLE);
                    // NA stays in place unless the runtime config supplies a GLD version.
                    if (ServiceManager.instance().getRuntimeConfig() != null && ServiceManager.instance().getRuntimeConfig().getGldVersion() != null) {
                        params.put("gldVersion", ServiceManager.instance().getRuntimeConfig().getGldVersion());
                    }
                }
                if (params.isNull("psdkVersion")) {
                    params.put("psdkVersion", "4.10.0.0");
                }
                Log.v(getName(), "sent event - " + eventName + " with Params : " + (params != null ? params.toString() : "null"));
                getDDNAInstance().recordEvent(params != null ? new Event(eventName, new Params(params)) : new Event(eventName));
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, " Falied Sending " + eventName + " .Exception - " + e.getMessage());
            return false;
        }
    }

    private void determineStorageMode() {
        // Events are held while there is no ttID, or while the SDK exists but is not started. With
        // a ttID and no DDNA instance at all, endStoredMode is still called.
        if (this.mTTID == null || (getDDNAInstance() != null && !getDDNAInstance().isStarted())) {
            this.mStoreEventsMode = true;
        } else {
            endStoredMode();
        }
        Log.v(TAG, "DEBUG storage mode determined - mStoreEventsMode = " + this.mStoreEventsMode);
    }

    private void updateTTID() {
        String userId = ServiceManager.instance().getUserData().getUserId();
        // A null user ID leaves both the ttID and the storage mode as they were.
        if (userId != null) {
            this.mTTID = userId;
            determineStorageMode();
        }
    }

    @Override
    protected JSONObject agentModifyParams(String eventName, JSONObject params) {
        // Fields are computed only when a timing key is missing. Params that already carry both
        // timeSinceInstall and timeInSession just get the extras merged in.
        if (params == null || !params.has("timeSinceInstall") || !params.has("timeInSession")) {
            try {
                // A null input becomes a new object, so this path returns a non-null result.
                if (params == null) {
                    params = new JSONObject();
                }
                params.put("gldVersion", NOT_AVAILABLE);
                if (ServiceManager.instance().getRuntimeConfig() != null && ServiceManager.instance().getRuntimeConfig().getGldVersion() != null) {
                    params.put("gldVersion", ServiceManager.instance().getRuntimeConfig().getGldVersion());
                }
                if (this.mAppInfo != null && this.mAppInfo.getAppVer() != null) {
                    params.put("appVersion", this.mAppInfo.getAppVer());
                }
                params.put("psdkVersion", "4.10.0.0");
                // Both times are divided by 1000 and truncated to int, so 12345 becomes 12 and 999
                // becomes 0.
                params.put("timeSinceInstall", (int) (getPsdkTimeManager().getTotalGameTime() / 1000.0f));
                params.put("timeInSession", (int) (getPsdkTimeManager().getTotalSessionTime() / 1000.0f));
                // Extras are merged after the computed fields are set, so they travel with every
                // enriched event.
                params = Utils.mergeJsons(params, this.mExtras, true);
            } catch (JSONException e) {
                // On an exception, the partly filled params are still returned.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            params = Utils.mergeJsons(params, this.mExtras, true);
        }
        return params;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // The base stop logic runs first. gameEnded is recorded only if DDNA was initialised, and
        // a failure is only logged.
        super.onStop();
        try {
            if (getDDNAInstance() != null) {
                getDDNAInstance().recordEvent("gameEnded");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed sending event gameEnded. Exception - " + e.getMessage());
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState lastResumeState, Object param) {
        if (this.mEnabled) {
            // The first enabled resume only clears the flag and returns, opening no session and
            // sending no gameStarted.
            if (this.mFirstTime) {
                this.mFirstTime = false;
                return;
            }
            // Only a new session or an app restart opens a new DDNA session; any other resume
            // state just sends gameStarted.
            if (lastResumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || lastResumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
                // Past the first session, the device is no longer a fresh install, so a later
                // reconfigure with no stored key will not draw the lottery.
                if (ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber() > 1) {
                    this.mFirstSessionAfterInstall = false;
                }
                if (getDDNAInstance() != null && getDDNAInstance().isStarted()) {
                    getDDNAInstance().newSession();
                }
            }
            if (getDDNAInstance() != null && getDDNAInstance().isStarted()) {
                sendGameStartedEvent();
            }
        }
    }

    private void sendGameStartedEvent() {
        if (this.mEnabled && getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            Log.d("DeltaDNA", "Sending 'gameStarted' event");
            // Carries the app version, the DDNA registration ID and the device locale.
            Event gameStartedEvent = new Event("gameStarted").putParam("clientVersion", this.mAppInfo.getAppVer()).putParam("androidRegistrationID", getDDNAInstance().getRegistrationId()).putParam("userLocale", ClientInfo.locale());
            try {
                getDDNAInstance().recordEvent(gameStartedEvent);
            } catch (Exception e) {
                Log.e(TAG, "Failed sending event gameStarted. Exception - " + e.getMessage());
            }
        }
    }

    /**
     * Turns NotInitialisedException into null. Every caller in this class checks for null before
     * using the result.
     */
    private DDNA getDDNAInstance() {
        DDNA ddna = null;
        try {
            ddna = DDNA.instance();
        } catch (NotInitialisedException e) {
        }
        return ddna;
    }

    @Override
    protected void finalize() throws Throwable {
        if (getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            getDDNAInstance().stopSdk();
        }
        super.finalize();
    }

    @Override
    public String getCustomerUserId() {
        // Returns null until the SDK is started, even if it was initialised.
        if (getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            return getDDNAInstance().getUserId();
        }
        return null;
    }

    @Override
    public boolean requestEngagement(String decisionPoint, JSONObject parameters) {
        // True means the request was handed to DDNA, not that it succeeded; the outcome arrives
        // later through the delegate.
        boolean sent = false;
        if (this.mEnabled && getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            try {
                // Both outcomes report to the delegate with the decision point, and an error
                // passes null instead of the engagement JSON.
                EngageListener<Engagement> listener = new EngageListener<Engagement>() {
                    @Override
                    public void onCompleted(Engagement engagement) {
                        DeltaDNAAgent.this.mDelegate.onRequestEngagementComplete(decisionPoint, engagement.getJson());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        DeltaDNAAgent.this.mDelegate.onRequestEngagementComplete(decisionPoint, null);
                    }
                };
                // Null parameters select the constructor without a Params object, so none is built
                // from null.
                Engagement engagement = parameters != null ? new Engagement(decisionPoint, null, new Params(parameters)) : new Engagement(decisionPoint, null);
                getDDNAInstance().requestEngagement(engagement, listener);
                sent = true;
            } catch (Exception e) {
                Log.e(TAG, "failed to send requestEngagment. Exception -" + e.toString());
            }
        }
        return sent;
    }

    @Override
    protected void agentValidateParams(String eventName, JSONObject params) {
        // Only logs a warning for an empty name, a space anywhere or an uppercase first letter.
        // Nothing is thrown or changed, and a null name, used for nested objects, skips the check.
        if (eventName != null && (eventName.isEmpty() || eventName.indexOf(' ') != -1 || Character.isUpperCase(eventName.charAt(0)))) {
            Log.w(TAG, "eventName - " + eventName + " either empty or contains a space or starts with uppercase.");
        }
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            try {
                String key = it.next();
                // Empty keys are excluded before charAt(0), which would throw on them.
                if (!key.isEmpty() && (key.indexOf(' ') != -1 || Character.isUpperCase(key.charAt(0)))) {
                    Log.w(TAG, "key - " + key + ". value contains either space or starts with uppercase letter.");
                }
                Object val = params.get(key);
                // Nested objects go back through validateParams with a null event name, so only
                // their keys are checked.
                if (val instanceof JSONObject) {
                    validateParams(null, (JSONObject) val);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void reportAttributionEvent(Map<String, String> data) {
        // Unless enabled and started, the attribution data is dropped without any log.
        if (this.mEnabled && getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            // Boolean.valueOf gives true only for "true" in any case; a missing is_fb gives false.
            Boolean isFb = Boolean.valueOf(data.get("is_fb"));
            try {
                JSONObject attributionData = new JSONObject();
                // An absent or empty media_source is reported as ORGANIC, both here and for
                // afAttrMediaSource.
                attributionData.put("acquisitionChannel", (data.get("media_source") == null || data.get("media_source").length() <= 0) ? "ORGANIC" : data.get("media_source"));
                String status = data.get("af_status");
                if (status == null) {
                    status = "ORGANIC";
                } else if (status.matches("^[n|N][o|O][n|N]-[o|O][r|R][g|G][a|A][n|N].*")) {
                    status = "NON-ORGANIC";
                } else {
                    status = "ORGANIC";
                }
                attributionData.put("afAttrStatus", status);
                attributionData.put("afAttrMessage", data.get("af_message") != null ? data.get("af_message") : "");
                attributionData.put("afAttrMediaSource", (data.get("media_source") == null || data.get("media_source").length() <= 0) ? "ORGANIC" : data.get("media_source"));
                // campaign_name is preferred over campaign, and with neither the field is empty.
                attributionData.put("afAttrCampaign", data.get("campaign_name") != null ? data.get("campaign_name") : data.get("campaign") != null ? data.get("campaign") : "");
                attributionData.put("afAttrClickID", data.get("clickid") != null ? data.get("clickid") : "");
                attributionData.put("afAttrSiteID", data.get("af_siteid") != null ? data.get("af_siteid") : "");
                attributionData.put("afAttrSub1", data.get("af_sub1") != null ? data.get("af_sub1") : "");
                attributionData.put("afAttrSub2", data.get("af_sub2") != null ? data.get("af_sub2") : "");
                attributionData.put("afAttrSub3", data.get("af_sub3") != null ? data.get("af_sub3") : "");
                attributionData.put("afAttrSub4", data.get("af_sub4") != null ? data.get("af_sub4") : "");
                attributionData.put("afAttrSub5", data.get("af_sub5") != null ? data.get("af_sub5") : "");
                // Absent or empty click and install times fall back to a fixed default timestamp
                // string.
                attributionData.put("afAttrClickTime", (data.get("click_time") == null || data.get("click_time").length() <= 0) ? "1970-01-01 00:00:00.000" : data.get("click_time"));
                attributionData.put("afAttrInstallTime", (data.get("install_time") == null || data.get("install_time").length() <= 0) ? "1970-01-01 00:00:00.000" : data.get("install_time"));
                attributionData.put("afAttrAgency", data.get("agency") != null ? data.get("agency") : "");
                attributionData.put("afAttrIsFacebook", isFb);
                // The ad group, campaign ID, ad set and ad fields are added only when is_fb is
                // true. The ad set name is read from the key Adset.
                if (isFb) {
                    attributionData.put("afAttrAdgroupName", data.get("adgroup") != null ? data.get("adgroup") : "");
                    attributionData.put("afAttrAdgroupID", data.get("adgroup_id") != null ? data.get("adgroup_id") : "");
                    attributionData.put("afAttrCampaignID", data.get("campaign_id") != null ? data.get("campaign_id") : "");
                    attributionData.put("afAttrAdsetName", data.get("Adset") != null ? data.get("Adset") : "");
                    attributionData.put("afAttrAdsetID", data.get("adset_id") != null ? data.get("adset_id") : "");
                    attributionData.put("afAttrAdID", data.get("ad_id") != null ? data.get("ad_id") : "");
                }
                getDDNAInstance().recordEvent(new Event("appsFlyerAttribution", new Params(attributionData)));
            } catch (Exception e) {
                Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + e.getMessage());
            }
        }
    }
}
