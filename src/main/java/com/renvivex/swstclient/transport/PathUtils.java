package com.renvivex.swstclient.transport;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvivex.swstclient.application.MyApplication;

/**
 * Turns the paths and URIs the media lists hand out into file-system paths.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * file:// URIs give their path, content:// URIs the file MediaStore records for them, plain
     * paths stay as they are; null when nothing resolves.
     */
    public static String resolvePath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(path);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return path;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = MyApplication.getContext().getContentResolver()
                .query(uri, projection, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
