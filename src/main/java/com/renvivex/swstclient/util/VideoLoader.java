package com.renvivex.swstclient.util;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.callback.ResultListener;
import com.renvivex.swstclient.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's videos from the media store, newest first. After a load, each change of the
 * store hands the new list to the last load's listener, until release.
 */
public class VideoLoader {
    private static final Uri URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final String[] PROJECTION = {MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};

    private static VideoLoader instance;

    private ResultListener listener;
    private ContentObserver observer;

    private VideoLoader() {
    }

    public static synchronized VideoLoader getInstance() {
        if (instance == null) {
            instance = new VideoLoader();
        }
        return instance;
    }

    public synchronized List<VideoItem> loadVideos(ResultListener resultListener) {
        listener = resultListener;
        if (observer == null) {
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    ResultListener current = listener;
                    if (current != null) {
                        current.onResult(queryVideos());
                    }
                }
            };
            resolver().registerContentObserver(URI, true, observer);
        }
        return queryVideos();
    }

    public synchronized void release() {
        if (observer != null) {
            resolver().unregisterContentObserver(observer);
            observer = null;
        }
        listener = null;
    }

    private List<VideoItem> queryVideos() {
        List<VideoItem> videos = new ArrayList<>();
        try (Cursor cursor = resolver().query(URI, PROJECTION, null, null,
                MediaStore.Video.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path != null) {
                    videos.add(new VideoItem(cursor.getString(0), path, cursor.getLong(2)));
                }
            }
        }
        return videos;
    }

    private static ContentResolver resolver() {
        return MyApplication.getInstance().getContentResolver();
    }
}
