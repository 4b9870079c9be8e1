/*
 * Shows the local videos in a GridView whose column count depends on a pattern, and ties
 * LocalVideoModule's registration on the bus to the fragment's life, from onCreate to onDestroy.
 * The pattern comes from the fragment arguments made by newInstance and is applied when the view
 * is built. For each view the listener is registered and a find is posted; list answers go to
 * showVideos, and thumbnail answers go to the adapter. onDestroyView unregisters the listener and
 * drops the grid and adapter, so late answers are ignored.
 */
package com.renvivex.swstclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.LocalVideoModule;
import com.renvivex.swstclient.activity.AVListActivity;
import com.renvivex.swstclient.adapter.VideoListAdapter;
import com.renvivex.swstclient.model.VideoItem;

import java.util.List;

/**
 * The video tab: the phone's videos as a list or as a chart of thumbnails. LocalVideoModule is
 * put on the bus for as long as the tab lives.
 */
public class VideoListFragment extends BaseFragment {
    /**
     * Argument key under which newInstance stores the pattern.
     */
    private static final String ARG_PATTERN = "pattern";
    /**
     * Number of columns used in PATTERN_CHART; every other pattern gets one column.
     */
    private static final int CHART_COLUMNS = 3;

    private GridView gridView;
    private View emptyView;
    private VideoListAdapter adapter;
    /**
     * Kept in a field so that a setPattern call made while no grid exists still takes effect at
     * the next onCreateView.
     */
    private int pattern;

    /**
     * List answers and thumbnail answers share this listener, so it branches on the action. A
     * thumbnail that arrives before any list, or after the view is gone, finds no adapter and is
     * dropped.
     */
    private final EventListener eventListener = new EventListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onEvent(EventMessage event, Object... args) {
            if (isAction(event, LocalVideoModule.ACTION_FIND_LOCAL_VIDEO)
                    || isAction(event, LocalVideoModule.ACTION_REFRESH_LOCAL_VIDEO)) {
                showVideos((List<VideoItem>) args[0]);
            } else if (isAction(event, LocalVideoModule.ACTION_GET_VIDEO_THUMBNAIL) && adapter != null) {
                adapter.showThumbnail((String) args[0], args[1], args[2]);
            }
        }
    };

    public static VideoListFragment newInstance(int pattern) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_PATTERN, pattern);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments, or arguments without the key, fall back to PATTERN_LIST.
        pattern = getArguments() != null ? getArguments().getInt(ARG_PATTERN, AVListActivity.PATTERN_LIST)
                : AVListActivity.PATTERN_LIST;
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), LocalVideoModule.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        gridView = (GridView) view.findViewById(R.id.video_gridView);
        emptyView = view.findViewById(R.id.video_empty_view);
        // Applies the stored pattern to the newly inflated grid before any items arrive.
        setPattern(pattern);
        registerListener(eventListener, LocalVideoModule.ACTION_FIND_LOCAL_VIDEO,
                LocalVideoModule.ACTION_GET_VIDEO_THUMBNAIL, LocalVideoModule.ACTION_REFRESH_LOCAL_VIDEO);
        // Posted after registration, so an answer delivered at once is not missed.
        postEvent(new EventMessage(LocalVideoModule.ACTION_FIND_LOCAL_VIDEO));
        return view;
    }

    /** PATTERN_LIST shows one video a row, PATTERN_CHART a grid of thumbnails. */
    public void setPattern(int pattern) {
        this.pattern = pattern;
        if (gridView != null) {
            // For example, PATTERN_CHART gives 3 columns and PATTERN_LIST gives 1; with no grid
            // only the field changes.
            gridView.setNumColumns(pattern == AVListActivity.PATTERN_CHART ? CHART_COLUMNS : 1);
        }
    }

    private void showVideos(List<VideoItem> videos) {
        // Answers that arrive between onDestroyView and the next onCreateView are dropped here.
        if (gridView == null) {
            return;
        }
        if (adapter == null) {
            adapter = new VideoListAdapter(getActivity(), videos);
            gridView.setAdapter(adapter);
        } else {
            adapter.setItems(videos);
        }
        // An empty result shows the empty view.
        emptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        unregisterListener(LocalVideoModule.ACTION_FIND_LOCAL_VIDEO,
                LocalVideoModule.ACTION_GET_VIDEO_THUMBNAIL, LocalVideoModule.ACTION_REFRESH_LOCAL_VIDEO);
        // With gridView null, setPattern only records the value and showVideos ignores answers
        // until a new view exists.
        gridView = null;
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the ACTION_PUT in onCreate.
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), LocalVideoModule.class);
        super.onDestroy();
    }
}
