// Stand-in for the DeltaDNA Android SDK's Event: a name and its parameters.
package com.deltadna.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    final String mName;
    final JSONObject mParams;

    public Event(String name) {
        this(name, new Params(new JSONObject()));
    }

    public Event(String name, Params params) {
        mName = name;
        mParams = params.mJson;
    }

    public Event putParam(String key, Object value) {
        try {
            mParams.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
