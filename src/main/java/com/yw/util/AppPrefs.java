/*
 * Wraps the app's private "config" SharedPreferences in one lazily created shared instance with
 * typed getters and setters. Each read returns a fixed default when the key is absent ("", 0 or
 * false), and each write commits at once. Some keys are built from parts: indexed keys append "ID"
 * and the index, and the login-mode variants also embed the stored "LoginMode" integer, so their
 * values belong to whichever mode is stored at call time. Creating the instance needs
 * App.getContext() to be ready.
 */
package com.yw.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.yw.weilishi.App;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppPrefs {
    private static AppPrefs instance = null;
    /**
     * Guards creation in getInstance so concurrent first calls build just one instance.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * Field initialisers run before the constructor body, so context and sp are ready when
     * packageName is looked up. App.getContext() must already be available.
     */
    private Context context = App.getContext().getApplicationContext();
    private SharedPreferences sp = context.getSharedPreferences("config",
            Context.MODE_PRIVATE);
    public String packageName;

    /**
     * 微信APP
     */
    public static String wxAppId = "YOUR_WECHAT_APP_ID";

    public AppPrefs() {
        try {
            // If the lookup fails the error is printed and packageName stays null.
            packageName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static AppPrefs getInstance() {
        lock.lock();
        if (instance == null) {
            instance = new AppPrefs();
        }
        lock.unlock();
        return instance;
    }

    /**
     * 获取应用注册Id
     */
    public String getPushId() {
        return sp.getString("PushId", "");
    }

/**
 * 信鸽推送模块
 */

    /**
     * 获取信鸽推送控标签
     */
    public boolean isXgEnabled() {
        return sp.getBoolean("XG", false);
    }

    /**
     * 设置信鸽推送控制标签
     *
     * @param enabled
     */
    public void setXgEnabled(boolean enabled) {
        // commit writes before returning; its success result is discarded here and in every setter
        // of this class.
        sp.edit().putBoolean("XG", enabled).commit();
    }

    /**
     * 获取字符串2k
     */
    public String getString(String k) {
        return sp.getString(k, "");
    }

    /**
     * 保存字符串2k
     */
    public void putString(String k, String v) {
        sp.edit().putString(k, v).commit();
    }

    /**
     * 获取字符串3k
     */
    public String getIndexedString(String k, int index) {
        // The key is k, "ID" and the index: k "name" with index 2 reads "nameID2".
        return sp.getString(k + "ID" + String.valueOf(index), "");
    }

    /**
     * 保存字符串3k
     */
    public void putIndexedString(String k, int index, String v) {
        sp.edit().putString(k + "ID" + String.valueOf(index), v).commit();
    }

    /**
     * 获取字符串4k
     */
    public String getPrefixedString(String k, String id) {
        // The key is k and id joined with no separator: "user" and "42" give "user42".
        return sp.getString(k + id, "");
    }

    /**
     * 保存字符串4k
     */
    public void putPrefixedString(String k, String id, String v) {
        sp.edit().putString(k + id, v).commit();
    }

    public int getInt(String k) {
        return sp.getInt(k, 0);
    }

    /**
     * 整数2k
     */
    public void putInt(String k, int v) {
        sp.edit().putInt(k, v).commit();
    }

    /**
     * 整数3k
     */
    public int getLoginModeInt(String k, int index) {
        // The key embeds the currently stored "LoginMode" int, so values are kept per mode: with
        // LoginMode 1, k "x" and index 3 give "xLoginMode1ID3".
        return sp.getInt(k + "LoginMode"
                + String.valueOf(getInt("LoginMode")) + "ID"
                + String.valueOf(index), 0);
    }

    /**
     * Only a read made while the same LoginMode is stored finds this value; under another mode the
     * key differs.
     */
    public void putLoginModeInt(String k, int index, int v) {
        sp.edit()
                .putInt(
                        k + "LoginMode" + String.valueOf(getInt("LoginMode"))
                                + "ID" + String.valueOf(index), v).commit();
    }

    /**
     * 获取布尔数值
     */
    public boolean getBoolean(String k) {
        return sp.getBoolean(k, false);
    }

    /**
     * 赋值布尔数值
     */
    public void putBoolean(String k, boolean v) {
        sp.edit().putBoolean(k, v).commit();
    }

    /**
     * 获取标签代码数值
     */
    public int getIntegerPref(String k) {
        // Reads the same way as getInt, with 0 when the key is absent.
        return sp.getInt(k, 0);
    }

    /**
     * 赋值标签型代码整数
     */
    public void putIntegerPref(String k, int v) {
        sp.edit().putInt(k, v).commit();
    }

    /**
     * 首次启动了吗
     *
     * @param firstStartup
     */
    public void setFirstStartup(boolean firstStartup) {
        sp.edit().putBoolean("firstStartup", firstStartup).commit();
    }

    public boolean isFirstStartup() {
        // Returns false until setFirstStartup(true) has been stored.
        return sp.getBoolean("firstStartup", false);
    }

    /**
     * 获取服务器配置安装代码
     */
    public int getOldInstallCode() {
        return sp.getInt("old_install_Code", 0);
    }

    /**
     * 赋值历史服务器配置安装代码
     */
    public void setOldInstallCode(int v) {
        sp.edit().putInt("old_install_Code", v).commit();
    }

}
