package com.renvivex.swstclient.media;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.callback.ResultListener;
import com.renvivex.swstclient.model.AudioItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the phone's music from the media store, sorted by initial and name so the audio list can
 * group it by initial. After a load, each change of the store hands the new list to the last
 * load's listener, until release.
 */
public class AudioLoader {
    private static final Uri URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final String[] PROJECTION = {MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
    /** The section of names that do not start with a Latin letter. */
    private static final String OTHER_INITIAL = "#";

    private static AudioLoader instance;

    private ResultListener listener;
    private ContentObserver observer;

    private AudioLoader() {
    }

    public static synchronized AudioLoader getInstance() {
        if (instance == null) {
            instance = new AudioLoader();
        }
        return instance;
    }

    public synchronized List<AudioItem> loadAudios(ResultListener resultListener) {
        listener = resultListener;
        if (observer == null) {
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    ResultListener current = listener;
                    if (current != null) {
                        current.onResult(queryAudios());
                    }
                }
            };
            resolver().registerContentObserver(URI, true, observer);
        }
        return queryAudios();
    }

    public synchronized void release() {
        if (observer != null) {
            resolver().unregisterContentObserver(observer);
            observer = null;
        }
        listener = null;
    }

    private List<AudioItem> queryAudios() {
        List<AudioItem> audios = new ArrayList<>();
        try (Cursor cursor = resolver().query(URI, PROJECTION, MediaStore.Audio.Media.IS_MUSIC + "!=0",
                null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String path = cursor.getString(1);
                if (name != null && !name.isEmpty() && path != null) {
                    audios.add(new AudioItem(initialOf(name), name, path, cursor.getLong(2)));
                }
            }
        }
        Collections.sort(audios, new Comparator<AudioItem>() {
            @Override
            public int compare(AudioItem a, AudioItem b) {
                int byInitial = a.getTitle().compareTo(b.getTitle());
                return byInitial != 0 ? byInitial : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return audios;
    }

    private static String initialOf(String name) {
        char initial = Character.toUpperCase(name.charAt(0));
        return initial >= 'A' && initial <= 'Z' ? String.valueOf(initial) : OTHER_INITIAL;
    }

    private static ContentResolver resolver() {
        return MyApplication.getInstance().getContentResolver();
    }
}
