package cn.com.heaton.blelibrary.ble.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * SharedPreference工具类
 * 包名 cn.com.heaton.blelibrary.ble.utils
 */
public class PreferenceUtils {

    /**
     * 详情说明
     * <br>1.string--保存各种字符串
     * <br>2.int--保存各种整型变量
     * <br>3.float--保存各种浮点型变量
     * <br>4.long--保存各种长整型变量
     * <br>5.boolean--保存各种布尔类型变量
     * <br>6.StringSet--保存各种字符串集合：String类型的Set
     * <br>7.清空其中所有保存的内容
     * <br>8.同步保存String:繁忙情况下可利用此同步保存
     * <br>9.局部批量操作：作用于当前实例;但数据同样保存在同一个文件中，需全局考虑
     */

    public static String KEY_REQUEST_PERMISSION = "request_permission";
    public static String KEY_BLUETOOTH_GRAY = "bluetooth_gray";


    /**
     * All values live in the private "BLE_CORE" file, shared by every caller of getInstance.
     */
    private final SharedPreferences preferences;
    private static volatile PreferenceUtils instance;

    private PreferenceUtils(Context context) {
        preferences = context.getSharedPreferences("BLE_CORE", Context.MODE_PRIVATE);
    }

    /**
     * 单例模式下获取实例
     *
     * @param context 上下文
     * @return 实例
     */
    public static PreferenceUtils getInstance(Context context) {
        // Only the first context passed builds the instance; later context arguments are ignored.
        if (instance == null) {
            synchronized (PreferenceUtils.class) {
                if (instance == null) {
                    instance = new PreferenceUtils(context);
                }
            }
        }
        return instance;
    }

    /**
     * 保存String的方法
     *
     * @param key   键
     * @param value 值
     */
    public void setString(String key, String value) {
        // Only this setter swallows exceptions; the others let them propagate.
        try {
            // apply writes to disk in the background, so a crash right after can lose the value;
            // setStringSync uses commit instead.
            preferences.edit()
                    .putString(key, value)
                    .apply();
        } catch (Exception e) {
        }
    }

    /**
     * 读取String的方法
     * 如果没有该值，则会使用默认值
     *
     * @param key          键
     * @param defaultValue 保存的值不存在时的默认值
     * @return 获取的值
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * 保存int的方法
     *
     * @param key   键
     * @param value 值
     */
    public void setInt(String key, int value) {
        preferences.edit()
                .putInt(key, value)
                .apply();
    }

    /**
     * 读取int的方法
     * 如果没有该值，则会使用默认值
     *
     * @param key          键
     * @param defaultValue 保存的值不存在时的默认值
     * @return 获取的值
     */
    public int getInt(String key, int defaultValue) {
        // Reading a key that was stored with another type throws ClassCastException rather than
        // returning the default.
        return preferences.getInt(key, defaultValue);
    }

    /**
     * 保存long的方法
     *
     * @param key   键
     * @param value 值
     */
    public void setLong(String key, long value) {
        preferences.edit()
                .putLong(key, value)
                .apply();
    }

    /**
     * 读取long的方法
     * 如果没有该值，则会使用默认值
     *
     * @param key          键
     * @param defaultValue 保存的值不存在时的默认值
     * @return 获取的值
     */
    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * 保存float的方法
     *
     * @param key   键
     * @param value 值
     */
    public void setFloat(String key, float value) {
        preferences.edit()
                .putFloat(key, value)
                .apply();
    }

    /**
     * 读取float的方法
     * 如果没有该值，则会使用默认值
     *
     * @param key          键
     * @param defaultValue 保存的值不存在时的默认值
     * @return 获取的值
     */
    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * 保存boolean的方法
     *
     * @param key   键
     * @param value 值
     */
    public void setBoolean(String key, boolean value) {
        preferences.edit()
                .putBoolean(key, value)
                .apply();
    }

    /**
     * 读取boolean的方法
     * 如果没有该值，则会使用默认值
     *
     * @param key          键
     * @param defaultValue 保存的值不存在时的默认值
     * @return 获取的值
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * 保存StringSet的方法
     *
     * @param key   键
     * @param value 集合
     */
    public void setStringSet(String key, Set<String> value) {
        preferences.edit()
                .putStringSet(key, value)
                .apply();
    }

    /**
     * 读取StringSet的方法
     * 如果没有该值，则会使用默认值
     *
     * @param key          键
     * @param defaultValue 保存的值不存在时的默认值：Set
     * @return 获取的值
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // The returned set must not be modified; copy it before changing and saving it.
        return preferences.getStringSet(key, defaultValue);
    }

    /**
     * 判断某个值是不是存在
     *
     * @param key 键
     * @return 是否存在
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * 移除某个指定键的值
     *
     * @param key 键
     */
    public void remove(String key) {
        preferences.edit()
                .remove(key)
                .apply();
    }

    /**
     * 清空所有内容
     */
    public void clear() {
        // Removes every key in BLE_CORE, including the permission flag that PermissionUtils reads.
        preferences.edit()
                .clear()
                .apply();
    }

    /**
     * 同步保存String
     *
     * @param key   键
     * @param value 值
     * @return 是否保存成功
     */
    public boolean setStringSync(String key, String value) {
        // commit blocks the calling thread until the write finishes and returns whether it
        // succeeded.
        return preferences.edit()
                .putString(key, value)
                .commit();
    }

    /**
     * 局部批量操作：作用于当前实例；但数据同样保存在同一个文件中；需全局考虑
     *
     * @param bulkEdit 接口
     */
    public void bulkEdit(BulkEdit bulkEdit) {
        // All edits made in the callback land in a single apply; nothing is saved if the callback
        // throws.
        SharedPreferences.Editor editor = preferences.edit();
        bulkEdit.edit(editor);
        editor.apply();
    }

    public interface BulkEdit {
        void edit(SharedPreferences.Editor editor);
    }
}
