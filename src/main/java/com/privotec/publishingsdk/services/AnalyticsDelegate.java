package com.privotec.publishingsdk.services;

import org.json.JSONObject;

/** Implemented by the library's caller to get the answers of engagement requests. */
public interface AnalyticsDelegate {
    /** engagement is the response JSON, or null when the request failed. */
    void onRequestEngagementComplete(String decisionPoint, JSONObject engagement);
}
