package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.app.Activity;

import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.RuntimeConfig;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The example: the host's and the game's part, setting the SDK's core and the agent going. */
@RunWith(RobolectricTestRunner.class)
public class DeltaDNAAgentExample {
    @Test
    public void run() throws Exception {
        // The host: the game's activity.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        PublishingSDKAppInfo appInfo = new PublishingSDKAppInfo(controller.get(), "1.2.0");

        // The game: the SDK's core, the event store, and a delegate that prints what it gets.
        ServiceManager core = ServiceManager.start(appInfo);
        core.setRuntimeConfig(new RuntimeConfig("gld-7"));
        StorageManager storage = new StorageManager();
        AnalyticsDelegate delegate = (decisionPoint, engagement) ->
                System.out.println("delegate got " + decisionPoint + ": " + engagement);

        Map<String, Object> deltaDna = new HashMap<>();
        deltaDna.put("key", "example-environment-key");
        deltaDna.put("collectUrl", "https://collect.example.test/collect/api");
        deltaDna.put("engageUrl", "https://engage.example.test");
        deltaDna.put("activateUsers", 100);
        deltaDna.put("flushRate", 60);
        Map<String, Object> config = new HashMap<>();
        config.put("isFirstSessionAfterInstall", true);
        config.put("deltaDna", deltaDna);

        DeltaDNAAgent agent = new DeltaDNAAgent(appInfo, config, storage, core.getAppLifeCycleMgr(), delegate);
        agent.configure(false);
        controller.start().resume();

        // No user ID yet: these two are held.
        agent.logEvent("levelStarted", new JSONObject().put("level", 1));
        agent.logEvent("levelEnded", new JSONObject().put("level", 1).put("score", 1200));
        // The user ID is known: configured again, the agent sends the held events.
        core.getUserData().setUserId("player-42");
        agent.configure(false);
        agent.addExtras(new JSONObject().put("abTestGroup", "B"));
        agent.logEvent("itemBought", new JSONObject().put("item", "sword"));

        controller.pause().resume();        // gameStarted
        controller.pause().stop();          // gameEnded
        controller.start().resume();        // a new session, and gameStarted

        agent.requestEngagement("shopOffer", new JSONObject().put("level", 2));
        Map<String, String> attribution = new HashMap<>();
        attribution.put("af_status", "Non-organic");
        attribution.put("media_source", "exampleNetwork");
        attribution.put("campaign", "winter");
        agent.reportAttributionEvent(attribution);
        System.out.println("customer user ID: " + agent.getCustomerUserId());

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DDNA")) {
            System.out.println("DDNA " + item.msg);
        }
    }
}
