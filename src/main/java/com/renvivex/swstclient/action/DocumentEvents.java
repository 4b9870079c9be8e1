/*
 * Builds the document list with one media-store query whose selection is an IN clause over every
 * MIME type in MIME_TYPES. It maps each row's MIME type to a section name, then sorts by section
 * order and then by modification time. The first load registers a content observer on the external
 * files URI, which stays until onDestroy; both of these steps are synchronized on the handler.
 * Loads and refreshes send the list as the only argument of the dispatch.
 */
package com.renvivex.swstclient.action;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.model.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The document screen's actions. A load lists the phone's documents from the media store, grouped
 * by kind and newest first; after it, each change of the store is published as a refresh. The
 * upload overlay actions are forwarded to the screen.
 */
public class DocumentEvents extends BaseHandler {
    private static final String PREFIX = DocumentEvents.class.getName() + ".";

    public static final String ACTION_LOAD_DOCUMENTS = PREFIX + "action_load_documents";
    public static final String ACTION_SHOW_UPLOADING = PREFIX + "action_show_uploading";
    public static final String ACTION_HIDE_UPLOADING = PREFIX + "action_hide_uploading";
    public static final String ACTION_REFRESH_DOCUMENTS = PREFIX + "action_refresh_documents";

    private static final Uri URI = MediaStore.Files.getContentUri("external");
    /**
     * Column order matters: queryDocuments reads index 0 as the path, 1 as the size, 2 as the
     * modification time and 3 as the MIME type.
     */
    private static final String[] PROJECTION = {MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE};
    /** MIME types by section, in list order; the sections' names follow in the same order. */
    private static final String[][] MIME_TYPES = {
            {"application/pdf"},
            {"application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"text/plain"}};
    /**
     * Must stay the same length and order as MIME_TYPES, because sectionOf picks the name by row
     * index and the sort ranks sections by their position here.
     */
    private static final String[] SECTIONS = {"PDF", "Word", "PowerPoint", "Excel", "Text"};

    /**
     * Null until the first load and again after onDestroy; it is only touched inside the two
     * synchronized methods.
     */
    private ContentObserver observer;

    public DocumentEvents(EventBus bus) {
        super(bus, ACTION_LOAD_DOCUMENTS, ACTION_SHOW_UPLOADING, ACTION_HIDE_UPLOADING,
                ACTION_REFRESH_DOCUMENTS);
    }

    @Override
    public void onEvent(EventMessage message, Object... args) {
        if (matches(message, ACTION_LOAD_DOCUMENTS)) {
            // The observer goes on before the query, so a change made while the list is being read
            // still brings a refresh.
            watchStore();
            // The incoming args are replaced by the fresh list.
            dispatch(message, queryDocuments());
        } else {
            dispatch(message, args);
        }
    }

    private synchronized void watchStore() {
        // Only the first load registers; later loads reuse the same observer, so repeated loads
        // add no further observers.
        if (observer == null) {
            // With a null Handler, onChange is called on a binder thread, not the main thread, so
            // the refresh query and its dispatch run there.
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    dispatch(new EventMessage(ACTION_REFRESH_DOCUMENTS), queryDocuments());
                }
            };
            // With notifyForDescendants set to true, a change to any file row under the URI,
            // document or not, starts a full re-query.
            resolver().registerContentObserver(URI, true, observer);
        }
    }

    private List<Document> queryDocuments() {
        List<String> types = new ArrayList<>();
        // For the eight types the selection reads mime_type IN (?,?,?,?,?,?,?,?), and the types go
        // in as arguments in the same order; only the first placeholder has no comma in front of
        // it.
        StringBuilder selection = new StringBuilder(MediaStore.Files.FileColumns.MIME_TYPE + " IN (");
        for (String[] section : MIME_TYPES) {
            for (String type : section) {
                selection.append(types.isEmpty() ? "?" : ",?");
                types.add(type);
            }
        }
        List<Document> documents = new ArrayList<>();
        // A null cursor ends the loop at once and gives an empty list; try-with-resources closes
        // the cursor even when reading throws.
        try (Cursor cursor = resolver().query(URI, PROJECTION, selection.append(')').toString(),
                types.toArray(new String[0]), null)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path are skipped, since the name is taken from the last segment
                // of the path.
                if (path != null) {
                    // DATE_MODIFIED is in seconds, and times 1000 gives milliseconds; for example,
                    // 1,000 s becomes 1,000,000 ms.
                    documents.add(new Document(new File(path).getName(), path, sectionOf(cursor.getString(3)),
                            cursor.getLong(1), cursor.getLong(2) * 1000));
                }
            }
        }
        final List<String> order = Arrays.asList(SECTIONS);
        Collections.sort(documents, new Comparator<Document>() {
            @Override
            public int compare(Document a, Document b) {
                // Sections compare by their position in SECTIONS: a PDF (0) against a Word file
                // (1) gives -1. Within a section, b's time comes first in Long.compare, which puts
                // the newest first.
                int bySection = order.indexOf(a.getType()) - order.indexOf(b.getType());
                return bySection != 0 ? bySection : Long.compare(b.getModified(), a.getModified());
            }
        });
        return documents;
    }

    private static String sectionOf(String mimeType) {
        for (int i = 0; i < MIME_TYPES.length; i++) {
            if (Arrays.asList(MIME_TYPES[i]).contains(mimeType)) {
                return SECTIONS[i];
            }
        }
        // A type found in no section, null included, goes to the last section, Text.
        return SECTIONS[SECTIONS.length - 1];
    }

    private static ContentResolver resolver() {
        return MyApplication.getInstance().getContentResolver();
    }

    @Override
    public synchronized void onDestroy() {
        // Unregisters only if a load registered an observer; setting the field to null lets a
        // later load register again.
        if (observer != null) {
            resolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
