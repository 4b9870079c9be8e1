/*
 * Adapts a list of strings to popup rows, one TextView each, reusing convertView when one is
 * supplied.
 */
package com.renvivex.swstclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.AppConfig;

import java.util.List;

public class ControllerPopupAdapter extends BaseAdapter {
    private static final int SINGLE_ITEM_COUNT = 1;
    private Context context;
    private LayoutInflater inflater;
    private List<String> items;

    public ControllerPopupAdapter(Context context, List<String> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // When the timeout setting equals 2, only the first entry is shown whatever the list size,
        // so the list must then hold at least one item.
        if (AppConfig.getTimeout() == 2) {
            return SINGLE_ITEM_COUNT;
        }
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound below, never re-inflated.
        if (convertView == null) {
            convertView = createView(parent);
        }
        bindView(convertView, position);
        return convertView;
    }

    private View createView(ViewGroup parent) {
        return this.inflater.inflate(R.layout.item_controller_popup, parent, false);
    }

    private void bindView(View view, int position) {
        ((TextView) view).setText(this.items.get(position));
    }
}
