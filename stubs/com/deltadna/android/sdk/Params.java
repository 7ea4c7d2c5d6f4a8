// Stand-in for the DeltaDNA Android SDK's Params: the JSON of an event's or engagement's parameters.
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Params {
    final JSONObject mJson;

    public Params(JSONObject json) {
        mJson = json;
    }
}
