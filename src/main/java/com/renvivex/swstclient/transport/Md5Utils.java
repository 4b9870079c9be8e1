package com.renvivex.swstclient.transport;

import com.renvivex.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of files, so the display can tell whether it already holds a picture.
 */
public final class Md5Utils {
    private static final String TAG = "Md5Utils";

    private Md5Utils() {
    }

    /**
     * Lower-case hex, or null when the file cannot be read.
     */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return IpUtils.bytesToHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.error(TAG, "md5 of " + file + " failed", e);
            return null;
        }
    }
}
