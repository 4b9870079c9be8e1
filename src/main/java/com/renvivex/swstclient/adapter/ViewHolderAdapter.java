package com.renvivex.swstclient.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter that builds each row view once and then only binds recycled rows to their
 * position.
 */
public abstract class ViewHolderAdapter extends BaseAdapter {

    protected abstract View createView(ViewGroup parent);

    protected abstract void bindView(View view, int position);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : createView(parent);
        bindView(view, position);
        return view;
    }
}
