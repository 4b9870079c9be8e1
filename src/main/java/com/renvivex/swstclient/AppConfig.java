/*
 * Static, process-wide settings: connection state, retry limit, controller options, display ids
 * and the advanced-code switch, none of them synchronised. The advanced-code flag is loaded from
 * PrefsUtils when the class initialises and pushed to PINManager; setAdvancedCode keeps the field,
 * PINManager and the stored preference in step. IS_TESTING is read once from a properties file on
 * external storage.
 */
package com.renvivex.swstclient;

import com.renvivex.log.Logger;
import com.renvivex.pinlib.PINManager;
import com.renvivex.swstclient.transport.PrefsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
    private static final String TAG = "Config";
    private static int retryLimit = 4;
    private static boolean connected;
    private static boolean hideStatusBar;
    private static int controllerPattern = 0;
    private static int timeout;
    /**
     * Static initialisers run in textual order, so this is loaded before the static block passes
     * it to PINManager.
     */
    private static boolean advancedCode = PrefsUtils.getBoolean("advanced_code");
    private static final int[] KEY_CODES = {3, 4, 6, 7, 8, 9, 11, 12, 13, 14, 15};
    public static int displayMode = 0;
    public static boolean logEnabled;
    public static int maxConnections;
    /** The connected display's id (ReceiverInfo 1/103); 0 until one has reported. */
    public static int receiverId;
    public static byte protocolVersion = 0;
    public static final boolean IS_TESTING;

    static {
        PINManager.setAdvancedMode(advancedCode);
        Properties prop = new Properties();
        // A missing or unreadable file only logs an error; startup goes on with empty properties.
        try (InputStream inputStream = new FileInputStream(new File("/sdcard/Android/swst_client_android.properties"))) {
            prop.load(inputStream);
        } catch (Exception e) {
            Logger.error(TAG, "not find the config file or config file error");
        } finally {
            // Set in finally, so the final field gets its value exactly once whether or not
            // loading succeeded. An empty Properties gives false.
            IS_TESTING = Boolean.parseBoolean(prop.getProperty("isTesting", "false"));
            Logger.debug(TAG, "isTesting:" + IS_TESTING);
        }
    }

    private AppConfig() {
    }

    public static void setRetryLimit(int limit) {
        retryLimit = limit;
    }

    public static int getRetryLimit() {
        return retryLimit;
    }

    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setHideStatusBar(boolean hide) {
        hideStatusBar = hide;
    }

    public static boolean getHideStatusBar() {
        return hideStatusBar;
    }

    public static void setControllerPattern(int pattern) {
        controllerPattern = pattern;
    }

    public static int getControllerPattern() {
        return controllerPattern;
    }

    public static void setTimeout(int value) {
        timeout = value;
    }

    public static int getTimeout() {
        return timeout;
    }

    public static void setReceiverId(int id) {
        receiverId = id;
    }

    /**
     * Updates the field, PINManager and persisted storage together, so the choice survives a
     * restart through the initialiser above.
     */
    public static void setAdvancedCode(boolean advanced) {
        advancedCode = advanced;
        PINManager.setAdvancedMode(advanced);
        PrefsUtils.putBoolean("advanced_code", advanced);
    }

    public static boolean getAdvancedCode() {
        return advancedCode;
    }

    public static int[] getKeyCodes() {
        // Returns the shared array itself, so callers must not write into it, or every later
        // caller sees the change.
        return KEY_CODES;
    }
}
