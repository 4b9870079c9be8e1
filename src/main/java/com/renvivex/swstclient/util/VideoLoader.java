/*
 * A single instance reads name, file path and duration of each video, newest added first, and
 * returns them as VideoItems; the MediaStoreLoader base gives the first list and later change
 * lists.
 */
package com.renvivex.swstclient.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvivex.swstclient.callback.ResultListener;
import com.renvivex.swstclient.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's videos from the media store, newest first, and follows the store's changes.
 */
public class VideoLoader extends MediaStoreLoader<VideoItem> {
    private static final Uri URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final String[] PROJECTION = {MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};

    private static VideoLoader instance;

    private VideoLoader() {
        super(URI);
    }

    /**
     * Synchronized so concurrent first calls share one instance and so one store observer.
     */
    public static synchronized VideoLoader getInstance() {
        if (instance == null) {
            instance = new VideoLoader();
        }
        return instance;
    }

    public List<VideoItem> loadVideos(ResultListener resultListener) {
        return load(resultListener);
    }

    @Override
    protected List<VideoItem> query() {
        List<VideoItem> videos = new ArrayList<>();
        // Try-with-resources closes the cursor; a null cursor gives an empty list.
        try (Cursor cursor = resolver().query(URI, PROJECTION, null, null,
                MediaStore.Video.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Indexes follow PROJECTION: 0 name, 1 path, 2 duration.
                String path = cursor.getString(1);
                // Rows without a file path are skipped.
                if (path != null) {
                    videos.add(new VideoItem(cursor.getString(0), path, cursor.getLong(2)));
                }
            }
        }
        return videos;
    }
}
