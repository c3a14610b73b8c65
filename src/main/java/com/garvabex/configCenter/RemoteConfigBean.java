/*
 * Holds the parsed config. It starts enabled with an empty map, so a bean built without config
 * keys reads as enabled and finds no entries.
 */
package com.garvabex.configCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * The parsed remote config: its meta keys and one HintConfigBean per config id.
 */
public class RemoteConfigBean {
    private boolean configEnable = true;
    private int versionCode;
    private int minVersionCode;
    /**
     * Stays non-null unless setConfigMap is passed null, a case that getHint in HTConfigManager
     * checks for.
     */
    private Map<String, HintConfigBean> configMap = new HashMap<>();

    public boolean isConfigEnable() {
        return configEnable;
    }

    public void setConfigEnable(boolean configEnable) {
        this.configEnable = configEnable;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setMinVersionCode(int minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    public Map<String, HintConfigBean> getConfigMap() {
        return configMap;
    }

    public void setConfigMap(Map<String, HintConfigBean> configMap) {
        this.configMap = configMap;
    }
}
