/*
 * Typed reads from a config map that fall back instead of throwing: a missing key or a value of
 * the wrong type yields the default, null, or an empty section.
 */
package com.privotec.publishingsdk.core.utils;

import java.util.Collections;
import java.util.Map;

public class ConfigurationFetcherHelper {
    private final Map<String, Object> mConfig;

    public ConfigurationFetcherHelper(Map<String, Object> config) {
        this.mConfig = config;
    }

    public Boolean getBool(String key, Boolean defaultValue) {
        Object value = this.mConfig.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = this.mConfig.get(key);
        // Any Number is accepted and truncated by intValue, so 45.9 yields 45.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public String getString(String key) {
        Object value = this.mConfig.get(key);
        // toString means non-string values come back as text, so 100 is returned as "100".
        return value != null ? value.toString() : null;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationFetcherHelper getHelper(String key) {
        Object value = this.mConfig.get(key);
        return new ConfigurationFetcherHelper(value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap());
    }
}
