/*
 * Each load stores its listener and returns a fresh query() at once; only the first load registers
 * an observer, whose onChange reads the listener at that moment, so a later load redirects changes
 * to its own listener. Release unregisters the observer and drops the listener.
 */
package com.renvivex.swstclient.util;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.callback.ResultListener;

import java.util.List;

/**
 * A list read from the media store. After a load, each change of the store hands the new list to
 * the last load's listener, until release.
 */
public abstract class MediaStoreLoader<T> {
    private final Uri uri;
    private ResultListener listener;
    private ContentObserver observer;

    protected MediaStoreLoader(Uri uri) {
        this.uri = uri;
    }

    protected synchronized List<T> load(ResultListener resultListener) {
        listener = resultListener;
        // Repeated loads only swap the listener, so the store is never watched twice.
        if (observer == null) {
            // Without a Handler, onChange and its query run on whatever thread delivers the
            // notification.
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    // Reading the field once keeps a release between the check and the call from
                    // nulling it.
                    ResultListener current = listener;
                    if (current != null) {
                        current.onResult(query());
                    }
                }
            };
            resolver().registerContentObserver(uri, true, observer);
        }
        return query();
    }

    public synchronized void release() {
        if (observer != null) {
            resolver().unregisterContentObserver(observer);
            observer = null;
        }
        // After release, the next load registers a new observer.
        listener = null;
    }

    protected abstract List<T> query();

    protected static ContentResolver resolver() {
        return MyApplication.getInstance().getContentResolver();
    }
}
