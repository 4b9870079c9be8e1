/*
 * Adapter for the album drop-down. Its label list can be swapped through updateAlbums, while the
 * checked map is shared with the screen that owns it. Rows are recycled text views.
 */
package com.renvivex.swstclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

import java.util.HashMap;
import java.util.List;

/**
 * The album drop-down: one row per album label ("path(count)"), showing the part after the last
 * '/', the checked album highlighted. The checked map is the screen's own and is read on each bind.
 */
public class AlbumAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Keyed by row position, not by album, so the screen must keep it in step when the list
     * changes.
     */
    private final HashMap<Integer, Boolean> checkedStates;
    private List<String> albums;

    public AlbumAdapter(Context context, List<String> albums, HashMap<Integer, Boolean> checkedStates) {
        this.inflater = LayoutInflater.from(context);
        this.albums = albums;
        this.checkedStates = checkedStates;
    }

    public void updateAlbums(List<String> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.item_photo_album, parent, false));
        String album = albums.get(position);
        // A label such as "/sdcard/DCIM/Camera(12)" shows as "Camera(12)"; a label with no '/'
        // shows whole, because lastIndexOf returns -1.
        row.setText(album.substring(album.lastIndexOf('/') + 1));
        // A missing or null entry counts as unchecked.
        row.setSelected(Boolean.TRUE.equals(checkedStates.get(position)));
        return row;
    }
}
