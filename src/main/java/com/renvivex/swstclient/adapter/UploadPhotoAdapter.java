/*
 * Adapter for the upload photo grid. It keeps the selected photos in tap order and reports every
 * change through AdapterListener. Cells are sized as squares from the parent's width.
 * setUploadableCount only stores the limit and passes it to the listener; the adapter itself never
 * blocks a selection.
 */
package com.renvivex.swstclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.model.PhotoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload grid: tapping a photo selects or unselects it. The selection may pass the display's
 * limit; the listener hears each change with the count and the limit and decides what is allowed.
 */
public class UploadPhotoAdapter extends BaseAdapter {

    /** Hears every change of the selection. */
    public interface AdapterListener {
        void onSelectionChanged(int count, int limit);
    }

    private final Context context;
    private final List<PhotoItem> photos;
    /** Cells are square, a row holding this many. */
    private final int columns;
    /**
     * Membership is checked with contains and remove, so it depends on PhotoItem equality.
     */
    private final List<PhotoItem> selected = new ArrayList<>();
    /**
     * Stays 0 until the screen sets it.
     */
    private int uploadableCount;
    private AdapterListener adapterListener;

    public UploadPhotoAdapter(Context context, List<PhotoItem> photos, int columns) {
        this.context = context;
        this.photos = photos;
        this.columns = columns;
    }

    public void setUploadableCount(int uploadableCount) {
        this.uploadableCount = uploadableCount;
        // Changing the limit alone triggers a report, even though the selection is unchanged.
        notifySelection();
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    /** The selected photos in the order they were picked. */
    public List<PhotoItem> getSelectedItems() {
        // Returns a copy, so callers cannot change the selection through it.
        return new ArrayList<>(selected);
    }

    public void clearSelection() {
        selected.clear();
        // A full redraw clears the check marks on every visible cell.
        notifyDataSetChanged();
        notifySelection();
    }

    private void notifySelection() {
        if (adapterListener != null) {
            adapterListener.onSelectionChanged(selected.size(), uploadableCount);
        }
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
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_upload_photo, parent, false);
        // For example, a 1080-pixel-wide parent with 3 columns gives 360-pixel cells. Before
        // layout the width is 0, and the height is left as inflated.
        if (parent.getWidth() > 0) {
            cell.getLayoutParams().height = parent.getWidth() / columns;
        }
        final PhotoItem photo = photos.get(position);
        ImageView image = (ImageView) cell.findViewById(R.id.upload_photo_imageView);
        Glide.with(context).load(photo.getPath()).into(image);
        cell.findViewById(R.id.upload_photo_check).setSelected(selected.contains(photo));
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the photo was not selected, in which case it is added;
                // a second tap undoes the first.
                if (!selected.remove(photo)) {
                    selected.add(photo);
                }
                // Only the tapped cell is updated, rather than redrawing the grid.
                v.findViewById(R.id.upload_photo_check).setSelected(selected.contains(photo));
                notifySelection();
            }
        });
        return cell;
    }
}
