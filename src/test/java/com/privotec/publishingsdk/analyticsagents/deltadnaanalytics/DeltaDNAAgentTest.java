/*
 * Robolectric tests of DeltaDNAAgent wired to the real core services. Each test starts a fresh
 * activity and ServiceManager, builds agents from a config map, and judges them only by the log
 * lines tagged DDNA, parsing the POST lines into the events the collect endpoint would receive.
 * Held-event order, the activation lottery, key-change lockout, lifecycle-driven game events,
 * engagement callbacks and attribution mapping are all checked through those uploads. The
 * StorageManager and the delegate map belong to each test instance, while the DDNA SDK and the
 * AGENTS list are static and outlive each test.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.exceptions.NotInitialisedException;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.RuntimeConfig;
import com.privotec.publishingsdk.core.ServiceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** The agent joined as the example joins it, read through what the DDNA stand-in received. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the time manager's clock is Robolectric's, which the tests advance.
@Config(instrumentedPackages = "com.privotec.publishingsdk.core")
public class DeltaDNAAgentTest {
    /**
     * Uploads are expected as a POST to this base plus "/" plus the environment key.
     */
    private static final String COLLECT = "https://collect.example.test/collect/api";
    // DeltaDNAAgent.finalize stops the shared SDK: agents stay reachable so that no stale one stops a later test's.
    private static final List<DeltaDNAAgent> AGENTS = new ArrayList<>();

    private ActivityController<Activity> controller;
    private PublishingSDKAppInfo appInfo;
    private ServiceManager core;
    /**
     * One store per test instance, shared by every agent the test builds; held events are kept
     * apart by agent name.
     */
    private final StorageManager storage = new StorageManager();
    /**
     * Filled through delegated::put, keyed by decision point. A failed request stores null under
     * its key, which containsKey can tell apart from no callback at all.
     */
    private final Map<String, JSONObject> delegated = new HashMap<>();

    @Before
    public void setUp() {
        // The empty catch swallows NotInitialisedException, the case where there is nothing to
        // stop.
        try {
            DDNA.instance().stopSdk(); // the SDK is static: one left running by an earlier test
        } catch (NotInitialisedException e) {
        }
        controller = Robolectric.buildActivity(Activity.class).create();
        appInfo = new PublishingSDKAppInfo(controller.get(), "2.0.1");
        // A fresh ServiceManager replaces the static instance, so agents read this test's user
        // data and lifecycle manager.
        core = ServiceManager.start(appInfo);
    }

    /** A config for the agent: the first session flag, then the deltaDna section as name, value pairs. */
    private static Map<String, Object> config(boolean firstSession, Object... section) {
        Map<String, Object> deltaDna = new HashMap<>();
        deltaDna.put("collectUrl", COLLECT);
        deltaDna.put("engageUrl", "https://engage.example.test");
        // Pairs that come later overwrite the two URLs, and section must have an even length,
        // since an odd one throws at section[i + 1]. For example, config(true, "key", "k1",
        // "flushRate", 45) puts key k1 and flushRate 45 beside the URLs.
        for (int i = 0; i < section.length; i += 2) {
            deltaDna.put((String) section[i], section[i + 1]);
        }
        Map<String, Object> config = new HashMap<>();
        // The first-session flag sits at the top level, beside the deltaDna section rather than
        // inside it.
        config.put("isFirstSessionAfterInstall", firstSession);
        config.put("deltaDna", deltaDna);
        return config;
    }

    private DeltaDNAAgent agent(Map<String, Object> config) {
        DeltaDNAAgent agent = new DeltaDNAAgent(appInfo, config, storage, core.getAppLifeCycleMgr(), delegated::put);
        AGENTS.add(agent);
        return agent;
    }

    /** A configured agent of a known user, reporting under key "k1". */
    private DeltaDNAAgent reportingAgent() {
        // Setting the user ID before configure keeps the agent from holding events, which it does
        // while the ID is unknown.
        core.getUserData().setUserId("user-1");
        DeltaDNAAgent agent = agent(config(true, "key", "k1"));
        agent.configure(false);
        return agent;
    }

    /** The upload lines that the DDNA stand-in wrote. */
    private static List<String> uploads() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DDNA")) {
            // Only POST lines are uploads; the start line and other messages are left out.
            if (item.msg.startsWith("POST ")) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    /** The events that the DDNA stand-in uploaded, as the collect service receives them. */
    private static List<JSONObject> sent() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String line : uploads()) {
            // The body starts at the first brace after the URL, so "POST <url>/k1 {...}" is parsed
            // from the "{" on.
            events.add(new JSONObject(line.substring(line.indexOf('{'))));
        }
        return events;
    }

    private static JSONObject lastParams() throws Exception {
        List<JSONObject> events = sent();
        // Throws when nothing was uploaded, so callers use it only where an event must exist.
        return events.get(events.size() - 1).getJSONObject("eventParams");
    }

    private static List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : sent()) {
            names.add(event.getString("eventName"));
        }
        return names;
    }

    private static int warnings(String tag) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.type == Log.WARN ? 1 : 0;
        }
        return count;
    }

    @Test
    public void configureStartsTheSdkWithTheConfiguredSettings() throws Exception {
        core.getUserData().setUserId("user-1");
        // With no stored activation, activateUsers 100 lets this new user in, so the SDK starts,
        // and flushRate 45 appears as the upload interval.
        agent(config(true, "key", "k1", "activateUsers", 100, "flushRate", 45)).configure(false);

        assertTrue(DDNA.instance().isStarted());
        List<String> started = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DDNA")) {
            started.add(item.msg);
        }
        // The first DDNA line must be the start line: the key, "v" plus the app version from
        // appInfo, the user, and then the interval.
        assertTrue(started.toString(), started.get(0).startsWith("started k1 v2.0.1 for user "));
        assertTrue(started.get(0).endsWith("uploads every 45s"));
        // Recording a probe yields an upload line, which shows the URL is the collect base plus
        // the key.
        DDNA.instance().recordEvent("probe");
        assertTrue(uploads().get(0).startsWith("POST " + COLLECT + "/k1 {"));
    }

    @Test
    public void logEventFillsTheEventFields() throws Exception {
        core.setRuntimeConfig(new RuntimeConfig("gld-3"));
        DeltaDNAAgent agent = reportingAgent();
        // The clock the instrumented core package reads moves 5 s, and neither origin has been
        // reset since setUp, so both timings come out as 5.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

        assertTrue(agent.logEvent("levelUp", new JSONObject().put("level", 4).put("idfa", "given")));

        JSONObject params = lastParams();
        assertEquals(4, params.getInt("level"));
        assertEquals("user-1", params.getString("ttID"));
        // A given idfa is overwritten with "NA".
        assertEquals("NA", params.getString("idfa"));
        assertEquals("2.0.1", params.getString("appVersion"));
        assertEquals("gld-3", params.getString("gldVersion"));
        assertEquals("4.10.0.0", params.getString("psdkVersion"));
        assertEquals(5, params.getInt("timeSinceInstall"));
        assertEquals(5, params.getInt("timeInSession"));
    }

    @Test
    public void extrasRideOnEveryLaterEvent() throws Exception {
        DeltaDNAAgent agent = reportingAgent();
        agent.addExtras(new JSONObject().put("abTestGroup", "B"));
        agent.addExtras(new JSONObject().put("abTestGroup", "C").put("country", "DE"));

        agent.logEvent("first", new JSONObject().put("country", "FR"));
        // Null params still carry the extras and still produce an upload.
        agent.logEvent("second", null);

        for (JSONObject event : sent()) {
            // An earlier extra keeps its value, and extras win over the event's own fields.
            assertEquals("B", event.getJSONObject("eventParams").getString("abTestGroup"));
            assertEquals("DE", event.getJSONObject("eventParams").getString("country"));
        }
        assertEquals(2, sent().size());
    }

    @Test
    public void eventsAreHeldUntilTheUserIdIsKnownThenSentInOrder() throws Exception {
        DeltaDNAAgent agent = agent(config(true, "key", "k1"));
        // No user ID is stored in this test, so the configured agent holds events, and logEvent
        // still returns true.
        agent.configure(false);

        assertTrue(agent.logEvent("first", new JSONObject()));
        assertTrue(agent.logEvent("second", new JSONObject()));
        assertTrue(sent().isEmpty());

        core.getUserData().setUserId("user-9");
        // Configuring again once the ID exists uploads the held events before third, and every one
        // of them carries the new ID.
        agent.configure(false);
        agent.logEvent("third", new JSONObject());

        assertEquals(List.of("first", "second", "third"), names());
        for (JSONObject event : sent()) {
            assertEquals("user-9", event.getJSONObject("eventParams").getString("ttID"));
        }
    }

    @Test
    public void theActivityLifecycleDrivesSessionsAndGameEvents() throws Exception {
        reportingAgent();
        controller.start().resume();
        assertTrue("the first resume is skipped", sent().isEmpty());

        // Pause then resume without a stop gives gameStarted; pause then stop gives gameEnded; the
        // later start and resume is a new session and gives gameStarted under a new session ID.
        controller.pause().resume();
        controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        controller.start().resume();

        assertEquals(List.of("gameStarted", "gameEnded", "gameStarted"), names());
        List<JSONObject> events = sent();
        assertEquals(events.get(0).getString("sessionID"), events.get(1).getString("sessionID"));
        assertNotEquals(events.get(1).getString("sessionID"), events.get(2).getString("sessionID"));
        assertEquals("2.0.1", events.get(2).getJSONObject("eventParams").getString("clientVersion"));
        // One session for the first resume and one for the resume after the stop; the plain resume
        // adds none.
        assertEquals(2, core.getAppLifeCycleMgr().getSessionNumber());
        // The session clock restarted on the resume after the 5 s advance, so a fresh agent logs
        // timeInSession 0 while timeSinceInstall is 5.
        reportingAgent().logEvent("inNewSession", null);
        assertEquals(0, lastParams().getInt("timeInSession"));
        assertEquals(5, lastParams().getInt("timeSinceInstall"));
    }

    @Test
    public void aNewLaunchKeepsTheInstallTimeAndTheSessionCount() throws Exception {
        controller.start().resume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
        // A second ServiceManager over a new activity stands for a relaunch; it reads the install
        // time stored 8 s earlier and the stored session count.
        ActivityController<Activity> relaunched = Robolectric.buildActivity(Activity.class).create();
        appInfo = new PublishingSDKAppInfo(relaunched.get(), "2.0.1");
        core = ServiceManager.start(appInfo);
        relaunched.start().resume();

        reportingAgent().logEvent("relaunched", null);

        assertEquals(8, lastParams().getInt("timeSinceInstall"));
        assertEquals(0, lastParams().getInt("timeInSession"));
        // One session from the first launch's resume plus one from the relaunch's
        // ALCRS_RESTART_APP resume.
        assertEquals(2, core.getAppLifeCycleMgr().getSessionNumber());
    }

    @Test
    public void anEngagementAnswerReachesTheDelegate() throws Exception {
        DeltaDNAAgent agent = reportingAgent();

        // The answer is already in delegated when requestEngagement returns, keyed by the decision
        // point and echoing decisionPoint and parameters.
        assertTrue(agent.requestEngagement("shopOffer", new JSONObject().put("level", 2)));

        JSONObject engagement = delegated.get("shopOffer");
        assertEquals("shopOffer", engagement.getString("decisionPoint"));
        assertEquals(2, engagement.getJSONObject("parameters").getInt("level"));
    }

    @Test
    public void anEngagementErrorGivesTheDelegateNull() throws Exception {
        core.getUserData().setUserId("user-1");
        Map<String, Object> config = config(true, "key", "k1");
        ((Map<?, ?>) config.get("deltaDna")).remove("engageUrl");
        DeltaDNAAgent agent = agent(config);
        agent.configure(false);

        assertTrue(agent.requestEngagement("shopOffer", null));

        assertTrue(delegated.containsKey("shopOffer"));
        assertNull(delegated.get("shopOffer"));
    }

    @Test
    public void attributionIsRecordedWithTheMappedFields() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "network");
        data.put("campaign", "winter");
        data.put("click_time", "2026-01-02 03:04:05.000");

        reportingAgent().reportAttributionEvent(data);

        assertEquals(List.of("appsFlyerAttribution"), names());
        JSONObject params = lastParams();
        // af_status is upper-cased, and media_source fills both acquisitionChannel and
        // afAttrMediaSource.
        assertEquals("NON-ORGANIC", params.getString("afAttrStatus"));
        assertEquals("network", params.getString("acquisitionChannel"));
        assertEquals("network", params.getString("afAttrMediaSource"));
        assertEquals("winter", params.getString("afAttrCampaign"));
        assertEquals("2026-01-02 03:04:05.000", params.getString("afAttrClickTime"));
        // With no install time in the data, afAttrInstallTime gets a fixed default string.
        assertEquals("1970-01-01 00:00:00.000", params.getString("afAttrInstallTime"));
        // Without is_fb the Facebook flag is false, and Facebook-only fields such as
        // afAttrAdgroupName are left out.
        assertFalse(params.getBoolean("afAttrIsFacebook"));
        assertFalse(params.has("afAttrAdgroupName"));
    }

    @Test
    public void attributionDefaultsToOrganicAndAddsFacebookFields() throws Exception {
        DeltaDNAAgent agent = reportingAgent();
        Map<String, String> data = new HashMap<>();
        data.put("af_status", "Organic");
        // An empty media_source makes acquisitionChannel fall back to the status, ORGANIC.
        data.put("media_source", "");
        data.put("campaign", "winter");
        // campaign_name takes precedence over campaign for afAttrCampaign.
        data.put("campaign_name", "winter sale");
        data.put("is_fb", "TRUE");
        // With is_fb "TRUE", Adset fills afAttrAdsetName, and Facebook fields absent from the
        // data, such as the ad group ID, come out as empty strings.
        data.put("Adset", "set");
        agent.reportAttributionEvent(data);
        // The second report has no af_status, and the status still comes out ORGANIC by default.
        data.remove("af_status");
        agent.reportAttributionEvent(data);

        for (JSONObject event : sent()) {
            JSONObject params = event.getJSONObject("eventParams");
            assertEquals("ORGANIC", params.getString("afAttrStatus"));
            assertEquals("ORGANIC", params.getString("acquisitionChannel"));
            assertEquals("winter sale", params.getString("afAttrCampaign"));
            assertTrue(params.getBoolean("afAttrIsFacebook"));
            assertEquals("set", params.getString("afAttrAdsetName"));
            assertEquals("", params.getString("afAttrAdgroupID"));
        }
        assertEquals(2, sent().size());
    }

    @Test
    public void theCustomerUserIdIsTheSdkUserIdWhileItRuns() throws Exception {
        DeltaDNAAgent agent = agent(config(true, "key", "k1"));
        // Before configure the SDK is not running, so there is no customer user ID.
        assertNull(agent.getCustomerUserId());

        agent.configure(false);
        // The probe's upload exposes the SDK's userID, which getCustomerUserId must match until
        // the SDK stops.
        DDNA.instance().recordEvent("probe");

        assertEquals(sent().get(0).getString("userID"), agent.getCustomerUserId());
        DDNA.instance().stopSdk();
        assertNull(agent.getCustomerUserId());
    }

    @Test
    public void theLotteryWinsAtItsPercentageOfAHundred() throws Exception {
        core.getUserData().setUserId("user-1");
        // activateUsers 0 makes every new user lose, so the agent stays disabled and logEvent
        // returns false.
        DeltaDNAAgent loser = agent(config(true, "key", "k1", "activateUsers", 0));
        loser.configure(false);
        assertFalse(loser.logEvent("lost", new JSONObject()));
        assertTrue(sent().isEmpty());

        // At 99, one new user in a hundred loses: 2000 draws all win less than once in 10^8 runs.
        SharedPreferences stored = appInfo.getActivity().getSharedPreferences("psdkDeltaDna", Context.MODE_PRIVATE);
        int losses = 0;
        for (int i = 0; i < 2000; i++) {
            // Clearing the agent's preferences file makes each pass a new user who draws again; a
            // win leaves activateUsers stored there.
            stored.edit().clear().commit();
            agent(config(true, "key", "k1", "activateUsers", 99)).configure(false);
            losses += stored.contains("activateUsers") ? 0 : 1;
        }
        assertTrue(losses > 0);
        // Clearing the log makes the next start line the first DDNA entry.
        ShadowLog.clear();

        // No activateUsers: every new user wins; no flushRate: uploads every 30 seconds.
        agent(config(true, "key", "k1")).configure(false);
        assertTrue(ShadowLog.getLogsForTag("DDNA").get(0).msg.endsWith("uploads every 30s"));
    }

    @Test
    public void noLotteryOutsideTheFirstSession() throws Exception {
        core.getUserData().setUserId("user-1");
        DeltaDNAAgent agent = agent(config(false, "key", "k1"));
        // With no win stored from a first session, the agent stays off and nothing is uploaded.
        agent.configure(false);
        agent.logEvent("later", new JSONObject());

        assertTrue(sent().isEmpty());
    }

    @Test
    public void aChangedKeyLocksTheUserOut() throws Exception {
        core.getUserData().setUserId("user-1");
        // The first session with k1 wins, since no activateUsers means every new user wins, and
        // that result is stored.
        agent(config(true, "key", "k1")).configure(false);

        DeltaDNAAgent changed = agent(config(false, "key", "k2"));
        // A later session under a different key stops the SDK and leaves the agent disabled.
        changed.configure(false);
        assertFalse(DDNA.instance().isStarted());
        assertFalse(changed.logEvent("afterChange", new JSONObject()));

        // The lock stays, even for the first key.
        DeltaDNAAgent first = agent(config(false, "key", "k1"));
        first.configure(false);
        assertFalse(first.logEvent("afterLock", new JSONObject()));
        assertTrue(sent().isEmpty());
    }

    @Test
    public void activateAllUsersReportsUnderTheChangedKey() throws Exception {
        core.getUserData().setUserId("user-1");
        agent(config(true, "key", "k1")).configure(false);

        DeltaDNAAgent changed = agent(config(false, "key", "k2", "activateAllUsers", true));
        // activateAllUsers lets the changed key through, so the upload goes to the collect base
        // with k2.
        changed.configure(false);
        assertTrue(changed.logEvent("afterChange", new JSONObject()));

        assertTrue(uploads().get(0).startsWith("POST " + COLLECT + "/k2 {"));
    }

    @Test
    public void badNamesOnlyWarn() throws Exception {
        DeltaDNAAgent agent = reportingAgent();
        JSONObject params = new JSONObject().put("Level", 1).put("nested", new JSONObject().put("inner key", 2)).put("", 3);

        // These names produce three warnings, yet the event is still accepted and uploaded under
        // its given name.
        assertTrue(agent.logEvent("Level Up", params));

        assertEquals(3, warnings("DeltaDNAAgent"));
        assertEquals(List.of("Level Up"), names());
    }

    @Test
    public void givenTimingsAreKeptAndOtherFieldsFilledOnlyWhenAbsent() throws Exception {
        DeltaDNAAgent agent = reportingAgent();
        // The given timings and gldVersion are kept, while ttID given as JSON null is treated as
        // absent and replaced with the user ID; appVersion, not given, is filled in.
        JSONObject params = new JSONObject().put("timeSinceInstall", 99).put("timeInSession", 7)
                .put("gldVersion", "own").put("ttID", JSONObject.NULL);

        agent.logEvent("timed", params);

        params = lastParams();
        assertEquals(99, params.getInt("timeSinceInstall"));
        assertEquals(7, params.getInt("timeInSession"));
        assertEquals("own", params.getString("gldVersion"));
        assertEquals("user-1", params.getString("ttID"));
        assertEquals("2.0.1", params.getString("appVersion"));
    }
}
