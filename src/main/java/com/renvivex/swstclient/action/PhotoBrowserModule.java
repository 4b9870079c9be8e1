/*
 * Album and photo loads run on a single HandlerThread, queued from handleEvent as Messages. The
 * worker caches folder names in albumNames and answers photo requests by album position from that
 * cache. Both jobs share one queue, so a photo request posted after an album request sees the
 * names that request loaded, while one handled before any album load gets an empty list. Replies
 * reuse the incoming event, and the folder loader's callback also publishes a refresh of the
 * names.
 */
package com.renvivex.swstclient.action;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.module.BaseModule;
import com.renvivex.swstclient.callback.ResultListener;
import com.renvivex.swstclient.transport.ImageFolderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 相册服务
 */
public class PhotoBrowserModule extends BaseModule {
    private static final int MSG_LOAD_ALBUMS = 291;
    private static final int MSG_LOAD_PHOTOS = 292;

    private static final String ACTION_PREFIX = PhotoBrowserModule.class.getName() + ".";
    public static final String ACTION_FIND_ALBUM_NAME_LIST = ACTION_PREFIX + "action_find_album_name_list";
    public static final String ACTION_FIND_PHOTO_LIST = ACTION_PREFIX + "action_find_photo_list";
    public static final String ACTION_REFRESH_PHOTO_LIST = ACTION_PREFIX + "action_refresh_photo_list";

    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Written on the worker thread and set to null by release; it stays null until the first album
     * load finishes.
     */
    private List<String> albumNames;

    public PhotoBrowserModule(EventBus bus) {
        super(bus, ACTION_FIND_PHOTO_LIST, ACTION_FIND_ALBUM_NAME_LIST);
        workerThread = new HandlerThread(String.valueOf(PhotoBrowserModule.class) +"_"+ hashCode());
        workerThread.start();
        handler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_PHOTOS:
                        loadPhotos((EventMessage) msg.obj, msg.arg1);
                        break;
                    case MSG_LOAD_ALBUMS:
                        // The names are cached here for later position lookups as well as
                        // published below.
                        albumNames = ImageFolderManager.getInstance().loadFolders(new ResultListener() {
                            @Override
                            public void onResult(Object obj) {
                                publish(new EventMessage(ACTION_REFRESH_PHOTO_LIST),
                                        ImageFolderManager.getInstance().getFolderNames());
                            }
                        });
                        publish((EventMessage) msg.obj, ImageFolderManager.getInstance().getFolderNames());
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void handleEvent(EventMessage event, Object... obj) {
        if (event == null || event.getAction() == null) {
            return;
        }
        if (event.equals(ACTION_FIND_ALBUM_NAME_LIST)) {
            postLoadAlbums(event);
        } else if (event.equals(ACTION_FIND_PHOTO_LIST)) {
            // obj[0] must be the album position as an Integer.
            postLoadPhotos(event, (Integer) obj[0]);
        }
    }

    private  void postLoadAlbums(EventMessage event) {
        Message msg = Message.obtain();
        msg.what = MSG_LOAD_ALBUMS;
        msg.obj = event;
        handler.sendMessage(msg);
    }

    private void postLoadPhotos(final EventMessage event, int position) {
        Message msg = Message.obtain();
        msg.what = MSG_LOAD_PHOTOS;
        msg.arg1 = position;
        msg.obj = event;
        handler.sendMessage(msg);
    }

    private void loadPhotos(EventMessage event, int position) {
        List allPhotos = new ArrayList();
        // Read once: release may null the field from another thread while this runs.
        List<String> albumNames = this.albumNames;
        if (albumNames == null) {
            publish(event, allPhotos, position);
        } else {
            // Position 0 merges every album from index 1 onward, sorted by DescTimeComparator, and
            // the name at index 0 is never read. With names [x, A, B], position 0 returns the
            // images of A and B together, and position 2 returns only the images of B.
            if (position == 0) {
                for (int i = 1; i < albumNames.size (); i++) {
                    String name = albumNames.get (i);
                    allPhotos.addAll (ImageFolderManager.getInstance().getImagesInFolder (name));
                }
                Collections.sort (allPhotos, new ImageFolderManager.DescTimeComparator ());
            } else {
                // position must be below albumNames.size(), otherwise get throws on the worker
                // thread.
                String folderName = albumNames.get (position);
                allPhotos.addAll (ImageFolderManager.getInstance().getImagesInFolder (folderName));
            }
            publish(event, allPhotos, position);
        }
    }

    @Override
    public void release() {
        // Pending load messages are removed before the looper quits, so no queued load runs after
        // release.
        handler.removeCallbacksAndMessages(null);
        workerThread.quit();
        if (albumNames != null) {
            albumNames = null;
        }
        super.release();
    }
}
