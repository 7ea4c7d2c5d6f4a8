/*
 * Keeps two wall-clock origins in milliseconds: the first start, persisted once in LocalStorage
 * and reused by later launches, and the session start, which startSession resets. Both getters
 * subtract their origin from the current time.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.core.utils.LocalStorage;

public class PSDKTimeManager {
    private static final String FIRST_START_TIME = "psdkFirstStartTime";
    private final long mFirstStartTime;
    private long mSessionStartTime;

    PSDKTimeManager(LocalStorage localStorage) {
        long now = System.currentTimeMillis();
        long firstStartTime = localStorage.getLong(FIRST_START_TIME, 0);
        // Zero means no stored value, so the first launch records its own time and later launches
        // keep that time.
        if (firstStartTime == 0) {
            firstStartTime = now;
            localStorage.setLong(FIRST_START_TIME, firstStartTime);
        }
        this.mFirstStartTime = firstStartTime;
        this.mSessionStartTime = now;
    }

    void startSession() {
        this.mSessionStartTime = System.currentTimeMillis();
    }

    /** Milliseconds since the first start after install. */
    public long getTotalGameTime() {
        return System.currentTimeMillis() - this.mFirstStartTime;
    }

    /** Milliseconds since the current session began. */
    public long getTotalSessionTime() {
        return System.currentTimeMillis() - this.mSessionStartTime;
    }
}
