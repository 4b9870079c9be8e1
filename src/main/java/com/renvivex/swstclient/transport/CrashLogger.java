/*
 * Writes crash reports as text files in a ".sunday" folder and lets callers find and delete that
 * folder. saveCrashLog and findCrashLogDir resolve the folder the same way through
 * getLogDirectory. When external storage is mounted it is the app's external files directory, and
 * otherwise a subfolder of the cache directory. saveCrashLog creates the folder if needed and
 * writes one file per call. findCrashLogDir only looks the folder up through the application
 * context, and deleteRecursively can then remove it with its contents.
 */
package com.renvivex.swstclient.transport;

import android.content.Context;
import android.os.Environment;

import com.renvivex.log.Logger;
import com.renvivex.swstclient.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 崩溃日志的存储操作类，也负责查看所存储的崩溃日志
 */
public class CrashLogger {

    private static final String LOG_DIR_NAME = ".sunday";

    public static final String LOG_EXTENSION = ".txt";

    private static final String TAG = CrashLogger.class.getSimpleName();

    public static void saveCrashLog(Context context, String crashInfo) {
        Logger.error(TAG, "updateSundayCrash");
        String path = "";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalFilesDir can return null even when storage reports mounted, and
            // getLogDirectory then falls back to the cache folder.
            File externalComponentDir = context.getExternalFilesDir(LOG_DIR_NAME);
            path = getLogDirectory(context, externalComponentDir);
        } else {
            path = getLogDirectory(context, null);
        }
        // The name is the current time in milliseconds plus ".txt", so a second save in the same
        // millisecond overwrites the first file.
        String fileName = System.currentTimeMillis() + LOG_EXTENSION;

        File file = new File(path);
        if (!file.exists()) {
            // If the folder cannot be created, opening the stream throws an IOException that is
            // only logged, and the crash text is not saved.
            file.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path + fileName);
            // Encodes with the platform default charset, which is UTF-8 on Android.
            fos.write(crashInfo.getBytes());
            fos.flush();
        } catch (IOException e1) {
            Logger.error(TAG, "save crash log", e1);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Logger.error(TAG, "close crash log", e);
            }
        }
    }

    private static String getLogDirectory(Context context, File externalComponentDir) {
        // Without external storage the logs go to the cache. A trailing separator is always added
        // so a file name can be appended.
        String path = externalComponentDir == null? context.getCacheDir() + File.separator + LOG_DIR_NAME: externalComponentDir.getPath();
        return path + File.separator;
    }

    /**
     * 获取当前 App 的崩溃日志文件夹对象
     */
    public static File findCrashLogDir() {
        String path = "";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalComponentDir = MyApplication.getInstance().getExternalFilesDir(LOG_DIR_NAME);
            path = getLogDirectory(MyApplication.getInstance(), externalComponentDir);
        } else {
            path = getLogDirectory(MyApplication.getInstance(), null);
        }

        File file = new File(path);
        // Returns null rather than a folder object when the folder does not exist, so callers must
        // check.
        if (file.exists()) {
            return file;
        }

        return null;
    }

    public static void deleteRecursively(File file) {
        if (!file.exists()) {
            file.delete();
            return;
        }

        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleteRecursively(files[i]);
            } else {
                files[i].delete();
            }
        }
        // Children are removed first, subfolders by recursion, because File.delete fails on a
        // directory that still has entries.
        file.delete();
    }
}
