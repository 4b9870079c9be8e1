/*
 * List adapter for audio items. Each row shows the item's name and short-format duration, and the
 * row's title header is shown only on the first row of its section. A section is the upper-cased
 * first character of the title, so items must be grouped by that character for each header to
 * appear once. Tapping a row or its screen-projection view opens AVActivity for that item in audio
 * mode.
 */
package com.renvivex.swstclient.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.activity.AVActivity;
import com.renvivex.swstclient.activity.AVListActivity;
import com.renvivex.swstclient.model.AudioItem;
import com.renvivex.swstclient.transport.DateFormatter;

import java.util.List;

public class AudioListAdapter extends ViewHolderAdapter implements View.OnClickListener, SectionIndexer {
    private Activity activity;
    private List<AudioItem> items;
    private LayoutInflater inflater;

    public AudioListAdapter(Activity activity, List<AudioItem> items) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(this.activity);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and bindView are never asked for a position.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    private static class ViewHolder {
        private TextView titleView;
        private TextView nameView;
        private TextView durationView;
        private TextView screenProjectionView;
    }

    @Override
    protected View createView(ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        View view = inflater.inflate(R.layout.item_audio_list, parent, false);
        viewHolder.titleView = (TextView) view.findViewById(R.id.item_audio_title_textView);
        viewHolder.nameView = (TextView) view.findViewById(R.id.item_audio_name_textView);
        viewHolder.durationView = (TextView) view.findViewById(R.id.item_audio_duration_textView);
        viewHolder.screenProjectionView = (TextView) view.findViewById(R.id.item_audio_screen_projection_textView);
        view.setTag(viewHolder);
        // The row's tag is its ViewHolder, and onClick uses that to tell a row tap from a
        // projection-view tap.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindView(View view, int position) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        AudioItem item = this.items.get(position);
        viewHolder.nameView.setText(item.getName());
        viewHolder.durationView.setText(DateFormatter.formatTime(item.getDuration(), "time_short_type"));
        // The projection view carries the item itself as its tag, rebound on each bind so a
        // recycled row opens its current item.
        viewHolder.screenProjectionView.setTag(item);
        viewHolder.screenProjectionView.setOnClickListener(this);
        // For example, titles "apple", "Avocado", "banana" give sections 'A', 'A', 'B', and
        // getPositionForSection('A') is 0. So only positions 0 and 2 show their title header.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setText(item.getTitle());
        } else {
            viewHolder.titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public Object[] getSections() {
        // No section objects are listed, so the section numbers used here are character codes, not
        // indexes into this array.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            // Scans from the start on every call, so each bind costs time in proportion to the
            // list length. Titles must be non-empty, or charAt(0) throws.
            if (this.items.get(i).getTitle().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        // -1 when no item's title starts with that character.
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return this.items.get(position).getTitle().toUpperCase().charAt(0);
    }

    public void setItems(List<AudioItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // A row tap reaches the item through the holder's projection view; a projection-view tap
        // has the item as its own tag.
        if (view.getTag() instanceof ViewHolder) {
            AVActivity.start(this.activity, (AudioItem) ((ViewHolder) view.getTag()).screenProjectionView.getTag(), AVListActivity.TYPE_AUDIO);
        } else {
            AVActivity.start(this.activity, (AudioItem) view.getTag(), AVListActivity.TYPE_AUDIO);
        }
    }
}
