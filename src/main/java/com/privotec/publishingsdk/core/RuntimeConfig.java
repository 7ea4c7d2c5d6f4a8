package com.privotec.publishingsdk.core;

/** The game's runtime config, which it hands to the ServiceManager. */
public class RuntimeConfig {
    private final String mGldVersion;

    public RuntimeConfig(String gldVersion) {
        this.mGldVersion = gldVersion;
    }

    public String getGldVersion() {
        return this.mGldVersion;
    }
}
