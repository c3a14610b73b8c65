package com.garvabex.configCenter;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Settings of the config center. The remote config URL defaults to the system property
 * garvabex.config.url, which points runs and tests at another server; unset, the config center's
 * own host is used.
 */
public class SDKConfig {
    private static final String SP_DEVICE_ID = "configDeviceId";

    private final String appId;
    private boolean debugMode;
    private String groupName;
    private String deviceId;
    private String remoteConfigUrl = System.getProperty("garvabex.config.url");
    private int requestInterval = 60 * 1000;

    public SDKConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * The id set, else one made once for this device and kept, so its rate buckets stay stable.
     */
    public String getDeviceId(Context context) {
        if (TextUtils.isEmpty(deviceId) && context != null) {
            deviceId = PreferencesHelper.getInstance().getParam(context, SP_DEVICE_ID, "").toString();
            if (TextUtils.isEmpty(deviceId)) {
                setDeviceId(context, UUID.randomUUID().toString());
            }
        }
        return deviceId;
    }

    public void setDeviceId(Context context, String deviceId) {
        this.deviceId = deviceId;
        if (context != null) {
            PreferencesHelper.getInstance().setParam(context, SP_DEVICE_ID, deviceId);
        }
    }

    public String getRemoteConfigUrl() {
        return remoteConfigUrl;
    }

    public void setRemoteConfigUrl(String remoteConfigUrl) {
        this.remoteConfigUrl = remoteConfigUrl;
    }

    /**
     * Milliseconds between a failed fetch and the next.
     */
    public int getRequestInterval() {
        return requestInterval;
    }

    public void setRequestInterval(int requestInterval) {
        this.requestInterval = requestInterval;
    }
}
