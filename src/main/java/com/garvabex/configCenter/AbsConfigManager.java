/*
 * Base for a remote configuration client: it fetches JSON config over HTTP, parses it into a
 * RemoteConfigBean of per-key entries, and places this device in a deterministic 0 to 99 bucket
 * per key to decide rollout hits. enablePullRemote sets a flag and posts a message to a
 * main-looper Handler, whose handleMessage calls requestRemoteConfig. A failed attempt reposts the
 * same message after the SDKConfig request interval. When a successful response differs from what
 * was stored, its raw JSON is saved to preferences and the subclass's applyConfigFromCache is
 * called; the getConfig lookups are left to subclasses.
 */
package com.garvabex.configCenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置中心管理类
 */

public abstract class AbsConfigManager {

    /**
     * Static, so a single map is shared by every subclass instance, keyed by Context.
     */
    protected static final Map<Context, HTConfigManager> INSTANCE_MAP = new HashMap<>();

    /**
     * Preferences key holding the last accepted raw config JSON, also read back for the MD5 change
     * check.
     */
    protected final String SP_JSON = "remoteConfigJson";
    protected Context context;
    protected boolean enablePullRemote;
    protected SDKConfig sdkConfig;
    /**
     * Message code used both to trigger a request and to remove pending retries.
     */
    protected final int REQUEST_WHAT = 0x41;
    protected Handler handler;
    protected RemoteConfigBean remoteConfigBean;

    /**
     * Pulling starts disabled, so a REQUEST_WHAT message handled before enablePullRemote makes
     * requestRemoteConfig return at once. The Handler is bound to the main Looper, so every
     * attempt, retries included, starts on the main thread.
     */
    protected AbsConfigManager(Context context, SDKConfig config) {
        this.context = context;
        this.sdkConfig = config;
        this.enablePullRemote = false;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == REQUEST_WHAT) {
                    requestRemoteConfig();
                }
            }
        };
    }

    /**
     * 开启远程配置获取
     */
    public void enablePullRemote() {
        // The flag is set before posting because the queued message calls requestRemoteConfig,
        // which returns at once while the flag is false.
        this.enablePullRemote = true;
        handler.sendEmptyMessage(REQUEST_WHAT);
    }

    /**
     * Json解析本地化
     */
    protected RemoteConfigBean analyzeConfig(String remoteStr) {
        // Returns null for empty input, for a missing group entry or for any parse failure.
        RemoteConfigBean remoteConfigBean = null;
        if (!TextUtils.isEmpty(remoteStr)) {
            try {
                String groupName = "";
                if (sdkConfig != null) {
                    groupName = sdkConfig.getGroupName();
                }
                // Without a group name the whole payload is the config; with group "a" and payload
                // {"a":{...},"b":{...}} only the object under "a" is parsed, and a missing group
                // yields an empty string and so null.
                if (TextUtils.isEmpty(groupName)) {
                    remoteConfigBean = analyzeJson(remoteStr);
                } else {
                    JSONObject groupCfgObject = new JSONObject(remoteStr);
                    remoteConfigBean = analyzeJson(groupCfgObject.optString(groupName));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return remoteConfigBean;
    }

    private RemoteConfigBean analyzeJson(String configJson) {
        RemoteConfigBean bean = null;
        try {
            if (TextUtils.isEmpty(configJson)) {
                return null;
            }
            JSONObject hintJson = new JSONObject(configJson);
            bean = new RemoteConfigBean();
            // Reserved fields: configEnable defaults to true and the two version codes to 0 when
            // absent.
            boolean configEnable = hintJson.optBoolean("configEnable", true);
            bean.setConfigEnable(configEnable);

            int versionCode = hintJson.optInt("versionCode", 0);
            int minVersionCode = hintJson.optInt("minVersionCode", 0);
            bean.setVersionCode(versionCode);
            bean.setMinVersionCode(minVersionCode);

            Map<String, HintConfigBean> configHintBeanMap = new HashMap<>();

            Iterator<String> keys = hintJson.keys();
            // Every other top-level key becomes an entry. Empty values are skipped, and a value
            // that is not a JSON object throws inside the inner try, so only that key is dropped
            // and the rest of the map is kept.
            while (keys.hasNext()) {
                String key = keys.next();
                if (isDefaultKey(key)) {
                    continue;
                }
                String value = hintJson.optString(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                HintConfigBean hintConfigBean;
                JSONObject jsonObject;
                try {
                    hintConfigBean = new HintConfigBean();
                    jsonObject = new JSONObject(value);
                    // With configEnable false every entry gets -1, meaning not hit, whatever its
                    // rate ranges say.
                    int hitNum = !configEnable ? -1 : getHitNum(key, jsonObject);
                    hintConfigBean.setHitNum(hitNum);
                    hintConfigBean.setJsonObject(jsonObject);
                    configHintBeanMap.put(key, hintConfigBean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            bean.setConfigMap(configHintBeanMap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bean;
    }

    /**
     * Keeps the three reserved fields out of the per-key map.
     */
    private boolean isDefaultKey(String key) {
        if ("configEnable".equals(key)) {
            return true;
        }
        if ("versionCode".equals(key)) {
            return true;
        }
        if ("minVersionCode".equals(key)) {
            return true;
        }
        return false;
    }

    /**
     * 返回命中号，-1:未命中，大于等于0:命中号
     */
    protected int getHitNum(String key, JSONObject hitJson) {
        // Example: rate ["0-30","60-99"] with a local rate of 20 hits and returns 20, while 45
        // misses and returns -1. Bounds are inclusive, and entries without exactly two parts or
        // with bounds that do not parse are skipped.
        int hitNum = -1;
        if (hitJson == null) {
            return hitNum;
        }
        if (TextUtils.isEmpty(key)) {
            return hitNum;
        }
        JSONArray rateArray = hitJson.optJSONArray("rate");
        if (rateArray == null || rateArray.length() < 1) {
            return hitNum;
        }
        // The seed is the optional "random" field, defaulting to the key, so one device can land
        // in different buckets for different keys, while keys sharing a seed share a bucket.
        int localRate = getLocalRate(hitJson.optString("random", key));
        for (int j = 0; j < rateArray.length(); j++) {
            String rate = rateArray.optString(j);
            if (!rate.contains("-")) {
                continue;
            }
            // Because the split is on '-', a parsed bound can never be negative, so the -1 that
            // getLocalRate returns without context or config never falls in a range.
            String[] array = rate.split("-");
            if (array.length != 2) {
                continue;
            }
            try {
                int min = Integer.parseInt(array[0]);
                int max = Integer.parseInt(array[1]);
                if (localRate >= min && localRate <= max) {
                    hitNum = localRate;
                    break;
                }
            } catch (Exception e) {

            }
        }
        return hitNum;
    }

    /**
     * Maps device id plus seed into 0 to 99: the remainder of hashCode by 100 lies in -99 to 99
     * and abs folds it, so a hash of -205 gives -5 and then 5. The same inputs always give the
     * same bucket.
     */
    private int getLocalRate(String random) {
        if (sdkConfig == null) {
            return -1;
        }
        if (context == null) {
            return -1;
        }
        String str = sdkConfig.getDeviceId(context) + random;
        return Math.abs(str.hashCode() % 100);
    }

    /**
     * 获取远程配置的URL
     */
    protected String buildRemoteUrl() {
        // An empty URL makes requestRemoteConfig return with no request and no retry.
        if (sdkConfig == null) {
            return "";
        }
        String configUrl = sdkConfig.getRemoteConfigUrl();
        // A URL set through setRemoteConfigUrl takes precedence; otherwise debug mode picks the
        // built-in test endpoint and release mode the production one. The app id and the android
        // namespace are then appended as query parameters.
        if (TextUtils.isEmpty(configUrl)) {
            if (sdkConfig.isDebugMode()) {
                // 测试环境
                configUrl = "https://api.testing.config.example/einstein-logic/v1/apollo/cfg";
            } else {
                // 正式环境
                configUrl = "https://api.config.example/einstein-logic/v1/apollo/cfg";
            }
        }

        //拼接url参数
        configUrl = configUrl + "?appid=" + sdkConfig.getAppId() + "&namespace=android";
        return configUrl;
    }

    /**
     * 请求远程配置
     */
    protected void requestRemoteConfig() {
        try {
            // These early returns schedule no retry, so with pulling disabled or no URL the
            // request cycle stops.
            if (!enablePullRemote) {
                return;
            }
            String url = buildRemoteUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            System.out.println("---->requestRemoteConfig");
            RequestHelper.Builder builder = new RequestHelper.Builder(RequestHelper.HttpMethod.GET, url);
            builder.callback(new RequestHelper.HttpCallback() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject json = new JSONObject(data);
                        // A missing errcode defaults to -1 and counts as failure; only 0 goes on.
                        int errCode = json.optInt("errcode", -1);
                        if (errCode != 0) {
                            retry();
                            return;
                        }
                        JSONObject jsonObject = json.optJSONObject("data");
                        if (jsonObject == null) {
                            retry();
                            return;
                        }
                        String dataStr = jsonObject.toString();
                        RemoteConfigBean remoteConfigBean = analyzeConfig(dataStr);
                        if (remoteConfigBean == null) {
                            retry();
                            return;
                        }

                        // The change check runs only once the remoteConfigBean field is set;
                        // before that every successful response is stored and applied. When the
                        // MD5 of the new data equals that of the stored JSON, nothing is saved or
                        // reapplied and no further request is scheduled.
                        if (AbsConfigManager.this.remoteConfigBean != null && context != null) {
                            String newMD5 = md5ConfigInfo(dataStr);
                            String oldMD5 = md5ConfigInfo(PreferencesHelper.getInstance()
                                    .getParam(context, SP_JSON, "").toString());
                            if (newMD5.equals(oldMD5)) {
                                //如果配置的MD5值没有变化，就不需要重新更新配置信息
                                return;
                            }
                        }

                        //存储请求返回后的配置信息到SP里面
                        PreferencesHelper.getInstance().setParam(context, SP_JSON, dataStr);

                        //配置远程数据变化，重新应用配置
                        applyConfigFromCache();
                    } catch (Exception e) {
                        // Any exception, from JSON parsing, storing or applyConfigFromCache,
                        // schedules another attempt.
                        retry();
                    }
                }

                @Override
                public void onError(int code, String errorMsg) {
                    retry();
                }
            });
            builder.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops any queued request before posting the delayed one, so repeated failures do not stack
     * up several pending requests. Without a handler or SDKConfig no retry is scheduled.
     */
    private void retry() {
        if (handler == null || sdkConfig == null) {
            return;
        }
        handler.removeMessages(REQUEST_WHAT);
        handler.sendEmptyMessageDelayed(REQUEST_WHAT, sdkConfig.getRequestInterval());
    }

    /**
     * Returns a 32-character upper-case hex MD5 of the string's bytes in the platform default
     * charset, or an empty string for empty input; it only serves to compare new and stored
     * config.
     */
    private String md5ConfigInfo(String infoJson) {
        if (TextUtils.isEmpty(infoJson)) {
            return "";
        }
        byte[] source = infoJson.getBytes();
        String s = "";
        char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        if (source != null && source.length > 0) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(source);

                byte tmp[] = messageDigest.digest();
                if (tmp.length < 1) {
                    return "";
                }
                int j = tmp.length;
                char str[] = new char[j << 1];
                int k = 0;
                for (int i = 0; i < j; i++) {
                    // The shift keeps the byte's sign and the mask drops the extended bits: byte
                    // 0xAB is -85, -85 >> 4 is -6, -6 & 0xf is 10, giving 'A', and 0xAB & 0xf
                    // gives 'B'.
                    str[k++] = hex[tmp[i] >> 4 & 0xf];
                    str[k++] = hex[tmp[i] & 0xf];
                }
                s = new String(str);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * 应用本地配置（包括从SP获取的远程）
     */
    protected abstract void applyConfigFromCache();


    /**
     * 手动拉取远程配置
     */
    public abstract void pullConfigFromServer();

    /**
     * 查询配置开关是否开启
     */
    public abstract boolean getConfig(String apolloId);


    /**
     * 获取配置
     */
    public abstract Object getConfig(String apolloId, String key);

    /**
     * 获取配置
     */
    public abstract Object getConfig(String apolloId, String key, Object defaultValue);

    /**
     * 获取配置
     */
    public abstract Object getRealConfig(String apolloId, String key);


    /**
     * 设置远程配置URL
     */
    public void setRemoteConfigUrl(String remoteConfigUrl) {
        // These setters write into the shared SDKConfig and do nothing when it is null. The URL
        // and debug mode take effect at the next buildRemoteUrl, the interval at the next retry.
        if (sdkConfig != null) {
            sdkConfig.setRemoteConfigUrl(remoteConfigUrl);
        }
    }

    /**
     * 设置请求配置的间隔时间
     */
    public void setRequestInterval(int requestInterval) {
        if (sdkConfig != null) {
            sdkConfig.setRequestInterval(requestInterval);
        }
    }

    /**
     * 设置设备标识ID
     */
    public void setDeviceId(String deviceId) {
        if (sdkConfig != null) {
            // getLocalRate reads the id back through getDeviceId, so changing it can move this
            // device into other buckets the next time a config is parsed.
            sdkConfig.setDeviceId(context, deviceId);
        }
    }

    /**
     * 设置是否是debug模式，未设置远程配置URL时，debug模式会请求测试环境的URL
     */
    public void setDebugMode(boolean debugMode) {
        if (sdkConfig != null) {
            sdkConfig.setDebugMode(debugMode);
        }
    }


}
