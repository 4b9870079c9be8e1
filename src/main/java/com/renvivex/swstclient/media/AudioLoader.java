/*
 * A single shared instance lists the device's music through the inherited load, which receives the
 * caller's listener. query reads the name, file path and duration of each row the store marks as
 * music and tags the track with a section: the upper-case first letter of its name, or the shared
 * "#" section. The list is sorted in memory, so tracks of one section sit next to each other.
 */
package com.renvivex.swstclient.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvivex.swstclient.callback.ResultListener;
import com.renvivex.swstclient.model.AudioItem;
import com.renvivex.swstclient.util.MediaStoreLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the phone's music from the media store, sorted by initial and name so the audio list can
 * group it by initial, and follows the store's changes.
 */
public class AudioLoader extends MediaStoreLoader<AudioItem> {
    private static final Uri URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * query reads these columns by position (0 name, 1 path, 2 duration), so reordering them swaps
     * the values it reads.
     */
    private static final String[] PROJECTION = {MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
    /** The section of names that do not start with a Latin letter. */
    private static final String OTHER_INITIAL = "#";

    private static AudioLoader instance;

    private AudioLoader() {
        super(URI);
    }

    /**
     * Lazily creates the one instance under the class lock, so threads that race on the first call
     * still share one loader.
     */
    public static synchronized AudioLoader getInstance() {
        if (instance == null) {
            instance = new AudioLoader();
        }
        return instance;
    }

    public List<AudioItem> loadAudios(ResultListener resultListener) {
        return load(resultListener);
    }

    @Override
    protected List<AudioItem> query() {
        List<AudioItem> audios = new ArrayList<>();
        // The selection keeps only rows with a nonzero music flag; no sort order is requested
        // because the list is sorted below.
        try (Cursor cursor = resolver().query(URI, PROJECTION, MediaStore.Audio.Media.IS_MUSIC + "!=0",
                null, null)) {
            // The resolver can return a null cursor, and the result is then an empty list.
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String path = cursor.getString(1);
                // An empty name is skipped because initialOf reads its first character, which
                // would throw.
                if (name != null && !name.isEmpty() && path != null) {
                    audios.add(new AudioItem(initialOf(name), name, path, cursor.getLong(2)));
                }
            }
        }
        // Sections compare case-sensitively, so "#" (0x23) sorts before "A"; within a section
        // names ignore case. For example, "beat" and "Alpha" give sections "B" and "A", so "Alpha"
        // comes first.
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
        // Only ASCII A to Z count: "élan" upper-cases to 'É' and "1.mp3" starts with '1', so both
        // go under "#".
        return initial >= 'A' && initial <= 'Z' ? String.valueOf(initial) : OTHER_INITIAL;
    }
}
