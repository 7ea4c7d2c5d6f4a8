package com.privotec.publishingsdk.analytics;

import android.util.Pair;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds each agent's events, in order, while the agent is in store mode. */
public class StorageManager {
    private final Map<String, List<Pair<String, JSONObject>>> mEvents = new HashMap<>();

    public void storeEvent(String agentName, String eventName, JSONObject params) {
        List<Pair<String, JSONObject>> events = this.mEvents.get(agentName);
        if (events == null) {
            events = new ArrayList<>();
            this.mEvents.put(agentName, events);
        }
        events.add(new Pair<>(eventName, params));
    }

    /** Returns the agent's held events, oldest first, and forgets them. */
    public List<Pair<String, JSONObject>> takeEvents(String agentName) {
        List<Pair<String, JSONObject>> events = this.mEvents.remove(agentName);
        return events != null ? events : new ArrayList<Pair<String, JSONObject>>();
    }
}
