/*
 * Adapter for the function grid. A cell is disabled when it has no activity class. The AV events
 * reach eventListener and update mediaPlaying, which makes the cell for AVListActivity show a
 * playing label. While paused the flag still updates, but the grid is not redrawn until resume.
 */
package com.renvivex.swstclient.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.AvController;
import com.renvivex.swstclient.activity.AVListActivity;
import com.renvivex.swstclient.model.FunctionItem;

import java.util.List;

/**
 * The function grid's cells. The media cell says when a video or audio plays on the display; the
 * grid's screen feeds the AV actions in through getEventListener and stops the updates while it is
 * hidden.
 */
public class FunctionAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<FunctionItem> items;
    /**
     * True after a play, playing or transmission event that did not fail; false after any of the
     * exit, finish, server-exit or failed events.
     */
    private boolean mediaPlaying;
    /**
     * Set by pause and cleared by resume.
     */
    private boolean paused;

    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... args) {
            // Only the first argument is checked. For example, ACTION_AV_PLAY with FAILED_RESULT
            // sets mediaPlaying to false rather than true.
            boolean failed = args.length > 0 && AvController.FAILED_RESULT.equals(args[0]);
            if (message.equals(AvController.ACTION_AV_PLAY) || message.equals(AvController.ACTION_AV_PLAYING)
                    || message.equals(AvController.ACTION_AV_TRANSMISSION)) {
                mediaPlaying = !failed;
            } else if (message.equals(AvController.ACTION_AV_EXIT) || message.equals(AvController.ACTION_AV_FINISH_EXIT)
                    || message.equals(AvController.SERVER_EXIT) || message.equals(AvController.ACTION_AV_FAILED)) {
                mediaPlaying = false;
            }
            // Events arriving while paused are not lost; resume redraws with the latest state.
            if (!paused) {
                notifyDataSetChanged();
            }
        }
    };

    public FunctionAdapter(Activity activity, List<FunctionItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public void resume() {
        paused = false;
        notifyDataSetChanged();
    }

    public void pause() {
        paused = true;
    }

    /** Forgets the media state, e.g. when the display is left. */
    public void reset() {
        mediaPlaying = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Blank cells take no taps. */
    @Override
    public boolean isEnabled(int position) {
        // Cells with a null activity class are blank.
        return items.get(position).getActivityClass() != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.item_function, parent, false);
        FunctionItem item = items.get(position);
        ImageView icon = (ImageView) cell.findViewById(R.id.function_icon_imageView);
        // An id of 0 clears the image, so a recycled cell does not keep the previous cell's icon.
        if (item.getIconResId() != 0) {
            icon.setImageResource(item.getIconResId());
        } else {
            icon.setImageDrawable(null);
        }
        ((TextView) cell.findViewById(R.id.function_title_textView)).setText(item.getTitle());
        // Only the cell that opens AVListActivity can show the state label, and only while media
        // is playing.
        boolean playing = mediaPlaying && AVListActivity.class.equals(item.getActivityClass());
        cell.findViewById(R.id.function_state_textView).setVisibility(playing ? View.VISIBLE : View.GONE);
        return cell;
    }
}
