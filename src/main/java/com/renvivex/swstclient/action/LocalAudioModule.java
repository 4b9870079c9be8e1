/*
 * Loads the device's audio list on a new thread for each find request and publishes it back under
 * the same event. The loader's callback is turned into a refresh action. The list that loadAudios
 * returns is copied into a new list and published once the call returns.
 */
package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.module.BaseModule;
import com.renvivex.swstclient.media.AudioLoader;
import com.renvivex.swstclient.callback.ResultListener;

import java.util.ArrayList;
import java.util.List;

public class LocalAudioModule extends BaseModule {
    private static final String ACTION_PREFIX = LocalVideoModule.class.getName() + ".";
    public static final String ACTION_FIND_LOCAL_AUDIO = ACTION_PREFIX + "action_find_local_audio";
    public static final String ACTION_REFRESH_LOCAL_AUDIO = ACTION_PREFIX + "action_refresh_local_audio";

    public LocalAudioModule(EventBus bus) {
        super(bus, ACTION_FIND_LOCAL_AUDIO, ACTION_REFRESH_LOCAL_AUDIO);
    }

    @Override
    public void handleEvent(EventMessage event, Object... obj) {
        if (event == null || event.getAction() == null) {
            return;
        }
        if (event.equals(ACTION_FIND_LOCAL_AUDIO)) {
            loadLocalAudio(event);
        }
    }

    private void loadLocalAudio(final EventMessage event) {
        // A fresh thread starts for every request, so concurrent finds run in parallel and each
        // publishes its own result.
        new Thread() {
            @Override
            public void run() {
                List<Object> list = new ArrayList<Object>();
                List<?> audios = AudioLoader.getInstance().loadAudios(new ResultListener() {

                    @Override
                    public void onResult(Object obj) {
                        publish(new EventMessage(ACTION_REFRESH_LOCAL_AUDIO),
                            obj);
                    }
                });
                // audios must not be null, since addAll on null throws on this thread.
                list.addAll(audios);
                publish(event, list);
            }
        }.start();
    }
}
