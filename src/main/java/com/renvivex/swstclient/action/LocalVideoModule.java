/*
 * Serves local video lookups: it finds the video list and forwards thumbnail requests for files
 * that exist. Finding calls VideoLoader on the calling thread and publishes the returned value
 * under the original event, while the loader's callback feeds refresh events. A thumbnail request
 * resolves its path first and is dropped with no event when the path is null or the file is
 * missing.
 */
package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.module.BaseModule;
import com.renvivex.swstclient.util.VideoLoader;
import com.renvivex.swstclient.callback.ResultListener;
import com.renvivex.swstclient.transport.PathUtils;

import java.io.File;

public class LocalVideoModule extends BaseModule {
    private static final String ACTION_PREFIX = LocalVideoModule.class.getName() + ".";
    public static final String ACTION_FIND_LOCAL_VIDEO = ACTION_PREFIX + "action_find_local_video";
    public static final String ACTION_GET_VIDEO_THUMBNAIL = ACTION_PREFIX+"action_get_video_thumbnail";
    public static final String ACTION_REFRESH_LOCAL_VIDEO = ACTION_PREFIX + "action_refresh_local_video";

    /**
     * Only loadVideos sets it, and release clears it.
     */
    private VideoLoader videoRepository;

    public LocalVideoModule(EventBus bus) {
        super(bus, ACTION_FIND_LOCAL_VIDEO, ACTION_GET_VIDEO_THUMBNAIL, ACTION_REFRESH_LOCAL_VIDEO);
    }

    @Override
    public void handleEvent(EventMessage event, Object... obj) {
        if (event == null || event.getAction() == null) {
            return;
        }
        if (event.equals(ACTION_FIND_LOCAL_VIDEO)) {
            loadVideos(event);
        } else if (event.equals(ACTION_GET_VIDEO_THUMBNAIL)) {
            // obj must hold the raw path, a thumbnail object and a holder; the published event
            // carries the resolved path in place of the raw one.
            String videoPath = PathUtils.resolvePath((String) obj[0]);
            if (videoPath == null || !new File(videoPath).exists()) {
                return;
            }
            Object thumbnail = obj[1];
            Object holder = obj[2];
            publish(event,
                videoPath, thumbnail, holder);
        } else if (event.equals(ACTION_REFRESH_LOCAL_VIDEO)) {
            publish(event, obj);
        }
    }

    private void loadVideos(final EventMessage event) {
        videoRepository = VideoLoader.getInstance();
        // The listener republishes its result as ACTION_REFRESH_LOCAL_VIDEO, and handleEvent passes
        // that straight back onto the bus.
        publish(event, videoRepository.loadVideos(new ResultListener() {

            @Override
            public void onResult(Object obj) {
                publish(new EventMessage(ACTION_REFRESH_LOCAL_VIDEO), obj);
            }
        }));
    }

    @Override
    public void release() {
        videoRepository = null;
    }
}
