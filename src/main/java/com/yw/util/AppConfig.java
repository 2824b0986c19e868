/*
 * Holds a server path, read once from preferences at class load, and a debug flag.
 */
package com.yw.util;

public class AppConfig {
    public final static String serverPath = AppPrefs.getInstance()
            .getString("ServerPath");
    public static boolean debugEnabled = false;
}
