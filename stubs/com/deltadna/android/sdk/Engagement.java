// Stand-in for the DeltaDNA Android SDK's Engagement: a request at a decision point and, once
// answered, the response JSON.
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Engagement {
    final String mDecisionPoint;
    final JSONObject mParams;
    JSONObject mResponse;

    public Engagement(String decisionPoint, String flavour) {
        this(decisionPoint, flavour, new Params(new JSONObject()));
    }

    public Engagement(String decisionPoint, String flavour, Params params) {
        mDecisionPoint = decisionPoint;
        mParams = params.mJson;
    }

    public JSONObject getJson() {
        return mResponse;
    }
}
