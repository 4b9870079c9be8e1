package com.renvivex.swstclient.util;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Watches a content Uri and, on each change, queries the rows added since the latest date it was
 * given, off the main thread. The selection has one argument, that date; rows go to
 * onCursorLoaded and each round ends with onLoadComplete.
 */
public abstract class AsyncCursorLoader {
    private final ContentResolver resolver;
    private final Uri uri;
    private HandlerThread thread;
    private ContentObserver observer;
    private volatile long latestDate;

    public AsyncCursorLoader(ContentResolver resolver, Uri uri) {
        this.resolver = resolver;
        this.uri = uri;
    }

    /** Called on the loader's thread with the new rows; the callee closes the cursor. */
    protected abstract void onCursorLoaded(Cursor cursor);

    protected void onLoadComplete() {
    }

    public void setLatestDate(long latestDate) {
        this.latestDate = latestDate;
    }

    /** Starts watching; nothing is queried until the content changes. */
    public synchronized void load(final String[] projection, final String selection, final String sortOrder) {
        if (observer != null) {
            return;
        }
        thread = new HandlerThread("AsyncCursorLoader");
        thread.start();
        observer = new ContentObserver(new Handler(thread.getLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Cursor cursor = resolver.query(uri, projection, selection,
                        new String[]{String.valueOf(latestDate)}, sortOrder);
                if (cursor != null) {
                    onCursorLoaded(cursor);
                }
                onLoadComplete();
            }
        };
        resolver.registerContentObserver(uri, true, observer);
    }

    public synchronized void cancel() {
        if (observer != null) {
            resolver.unregisterContentObserver(observer);
            observer = null;
            thread.quit();
        }
    }
}
