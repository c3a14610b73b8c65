package com.garvabex.configCenter;

import android.content.Context;

import org.json.JSONObject;

/**
 * The config center: one manager per application context. Before initConfigCenter, getInstance
 * gives a manager without settings that answers every query with its default.
 */
public class HTConfigManager extends AbsConfigManager {
    private static Context appContext;

    private HTConfigManager(Context context, SDKConfig config) {
        super(context, config);
    }

    public static void initConfigCenter(Context context, SDKConfig config) {
        synchronized (INSTANCE_MAP) {
            appContext = context.getApplicationContext();
            HTConfigManager manager = getInstance();
            manager.sdkConfig = config;
            manager.applyConfigFromCache();
        }
    }

    public static HTConfigManager getInstance() {
        synchronized (INSTANCE_MAP) {
            HTConfigManager manager = INSTANCE_MAP.get(appContext);
            if (manager == null) {
                manager = new HTConfigManager(appContext, null);
                INSTANCE_MAP.put(appContext, manager);
            }
            return manager;
        }
    }

    /**
     * Loads the config last fetched, so a start without the server answers from it.
     */
    @Override
    protected void applyConfigFromCache() {
        if (context == null) {
            return;
        }
        RemoteConfigBean bean = analyzeConfig(PreferencesHelper.getInstance().getParam(context, SP_JSON, "").toString());
        if (bean != null) {
            remoteConfigBean = bean;
        }
    }

    @Override
    public void pullConfigFromServer() {
        handler.sendEmptyMessage(REQUEST_WHAT);
    }

    /**
     * Whether this device falls in one of the entry's rate buckets.
     */
    @Override
    public boolean getConfig(String apolloId) {
        HintConfigBean hint = getHint(apolloId);
        return hint != null && hint.getHitNum() >= 0;
    }

    @Override
    public Object getConfig(String apolloId, String key) {
        return getConfig(apolloId, key, null);
    }

    /**
     * The key's value when this device is hit, else the default.
     */
    @Override
    public Object getConfig(String apolloId, String key, Object defaultValue) {
        return getConfig(apolloId) ? getRealConfig(apolloId, key, defaultValue) : defaultValue;
    }

    @Override
    public Object getRealConfig(String apolloId, String key) {
        return getRealConfig(apolloId, key, null);
    }

    /**
     * The key's value whatever the buckets say, else the default.
     */
    public Object getRealConfig(String apolloId, String key, Object defaultValue) {
        HintConfigBean hint = getHint(apolloId);
        JSONObject json = hint == null ? null : hint.getJsonObject();
        return json == null || !json.has(key) ? defaultValue : json.opt(key);
    }

    private HintConfigBean getHint(String apolloId) {
        RemoteConfigBean bean = remoteConfigBean;
        return bean == null || bean.getConfigMap() == null ? null : bean.getConfigMap().get(apolloId);
    }
}
