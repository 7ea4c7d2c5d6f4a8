/*
 * Base class for analytics agents: it reads the agent's own section of the config, gates events on
 * an enabled flag, and either forwards each event to the subclass or parks it in the shared
 * StorageManager under the agent's name. configure must run before logEvent, because mEnabled
 * starts false and every event is dropped until agentConfigure returns true. Parked events are
 * replayed through agentLogEvent, oldest first, by endStoredMode. AppLifeCycleMgr drives the
 * lifecycle hooks once the constructor has registered the agent.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Pair;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PSDKTimeManager;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Map;

import org.json.JSONObject;

/** The base of the analytics agents: the game configures it, logs events through it and the lifecycle drives it. */
public abstract class AnalyticsAgent implements AppLifeCycleMgr.AppLifeCycleListener {
    protected PublishingSDKAppInfo mAppInfo;
    protected ConfigurationFetcherHelper mConfig;
    protected String mKey;
    protected boolean mEnabled;
    protected boolean mStoreEventsMode;
    protected AnalyticsDelegate mDelegate;
    private final StorageManager mStorageManager;

    /**
     * Registration happens here, so the agent receives lifecycle calls from construction on, even
     * before configure has enabled it.
     */
    public AnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
        this.mAppInfo = appInfo;
        this.mConfig = new ConfigurationFetcherHelper(config);
        this.mStorageManager = storageManager;
        this.mDelegate = delegate;
        appLifeCycleMgr.register(this);
    }

    public abstract String getName();

    protected abstract String getServiceParamKey();

    public abstract void addExtras(JSONObject params);

    protected abstract boolean agentConfigure(boolean forceReconfigure);

    protected abstract boolean agentLogEvent(String eventName, JSONObject params);

    protected abstract JSONObject agentModifyParams(String eventName, JSONObject params);

    protected abstract void agentValidateParams(String eventName, JSONObject params);

    public abstract String getCustomerUserId();

    public abstract boolean requestEngagement(String decisionPoint, JSONObject parameters);

    public abstract void reportAttributionEvent(Map<String, String> data);

    @Override
    public void onStop() {
    }

    /** Called by the game at start, and again when the user ID or the config changes. */
    public void configure(boolean forceReconfigure) {
        // getHelper gives an empty section when the agent's entry is missing or is not a map, so
        // mKey is then null rather than an exception.
        this.mKey = this.mConfig.getHelper(getServiceParamKey()).getString("key");
        this.mEnabled = agentConfigure(forceReconfigure);
    }

    /** Returns whether the event was sent or held. */
    public boolean logEvent(String eventName, JSONObject params) {
        if (!this.mEnabled) {
            return false;
        }
        // Params are modified before the store-mode branch, so held events are saved already
        // modified and are replayed as they are, with no second pass.
        params = agentModifyParams(eventName, params);
        if (this.mStoreEventsMode) {
            this.mStorageManager.storeEvent(getName(), eventName, params);
            // A held event counts as success even though nothing has been sent yet.
            return true;
        }
        return agentLogEvent(eventName, params);
    }

    protected void validateParams(String eventName, JSONObject params) {
        agentValidateParams(eventName, params);
    }

    /** Leaves store mode and sends this agent's held events, in order. */
    protected void endStoredMode() {
        this.mStoreEventsMode = false;
        // takeEvents removes the list, so a second call replays nothing.
        for (Pair<String, JSONObject> event : this.mStorageManager.takeEvents(getName())) {
            agentLogEvent(event.first, event.second);
        }
    }

    protected PSDKTimeManager getPsdkTimeManager() {
        return ServiceManager.instance().getTimeManager();
    }
}
