/*
 * Adapter for the photo browse grid. Each cell is a recycled ImageView that Glide fills from the
 * photo's path. The same RequestListener is attached to every load, so the screen hears the result
 * of each thumbnail.
 */
package com.renvivex.swstclient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.model.PhotoItem;

import java.util.List;

/**
 * The browse grid: one thumbnail per photo, loaded by its path so the listener's model is that
 * path String.
 */
public class PhotoBrowseAdapter extends BaseAdapter {
    private final Context context;
    private final List<PhotoItem> photos;
    /**
     * Shared by every cell's request; it is the only way the screen learns that a load finished or
     * failed.
     */
    private final RequestListener<Bitmap> loadListener;

    public PhotoBrowseAdapter(Context context, List<PhotoItem> photos, RequestListener<Bitmap> loadListener) {
        this.context = context;
        this.photos = photos;
        this.loadListener = loadListener;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cell = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_photo_browse, parent, false));
        // The load is keyed by the path string, and calling into() on a recycled view replaces
        // that view's earlier request.
        Glide.with(context).asBitmap().load(photos.get(position).getPath()).listener(loadListener).into(cell);
        return cell;
    }
}
