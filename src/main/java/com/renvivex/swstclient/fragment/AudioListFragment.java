/*
 * Shows the local audio list and ties LocalAudioModule's registration on the bus to the fragment's
 * whole life: it is put in onCreate and removed in onDestroy. Each time a view is made,
 * eventListener is registered for the find and refresh actions and a find is posted. Either answer
 * carries the list, which showAudios binds to the list view. onDestroyView unregisters the
 * listener and drops the view and adapter, so a rebuilt view starts with a fresh adapter while the
 * module stays registered.
 */
package com.renvivex.swstclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.LocalAudioModule;
import com.renvivex.swstclient.adapter.AudioListAdapter;
import com.renvivex.swstclient.model.AudioItem;

import java.util.List;

/**
 * The audio tab: the phone's music grouped by initial. LocalAudioModule is put on the bus for as
 * long as the tab lives.
 */
public class AudioListFragment extends BaseFragment {
    private ListView listView;
    private View emptyView;
    private AudioListAdapter adapter;

    /**
     * Both registered actions carry the audio list as their first argument, so the event's action
     * is not checked.
     */
    private final EventListener eventListener = new EventListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onEvent(EventMessage event, Object... args) {
            showAudios((List<AudioItem>) args[0]);
        }
    };

    public static AudioListFragment newInstance() {
        return new AudioListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), LocalAudioModule.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_list, container, false);
        listView = (ListView) view.findViewById(R.id.audio_listView);
        emptyView = view.findViewById(R.id.audio_empty_view);
        // The listener is registered before the find is posted, so an answer delivered at once
        // still reaches it.
        registerListener(eventListener, LocalAudioModule.ACTION_FIND_LOCAL_AUDIO,
                LocalAudioModule.ACTION_REFRESH_LOCAL_AUDIO);
        postEvent(new EventMessage(LocalAudioModule.ACTION_FIND_LOCAL_AUDIO));
        return view;
    }

    private void showAudios(List<AudioItem> audios) {
        // An answer that arrives after onDestroyView finds listView null and is dropped.
        if (listView == null) {
            return;
        }
        // The first answer for a view creates the adapter; later answers, such as refreshes, only
        // replace its items.
        if (adapter == null) {
            adapter = new AudioListAdapter(getActivity(), audios);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(audios);
        }
        // An empty list shows the empty view in place of the list.
        emptyView.setVisibility(audios.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        unregisterListener(LocalAudioModule.ACTION_FIND_LOCAL_AUDIO, LocalAudioModule.ACTION_REFRESH_LOCAL_AUDIO);
        // Both are cleared together so that the next onCreateView binds a new adapter to its new
        // ListView instead of updating one tied to the old view.
        listView = null;
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // This removal pairs with the ACTION_PUT in onCreate, so the module outlives view rebuilds
        // but not the fragment.
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), LocalAudioModule.class);
        super.onDestroy();
    }
}
