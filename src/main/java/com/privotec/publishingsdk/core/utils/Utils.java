package com.privotec.publishingsdk.core.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Adds every key of from to into and returns into; on a key that both hold, from's value wins
     * only when override is true.
     */
    public static JSONObject mergeJsons(JSONObject into, JSONObject from, boolean override) {
        Iterator<String> it = from.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (override || !into.has(key)) {
                try {
                    into.put(key, from.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return into;
    }
}
