/*
 * Adapter for the video list. Rows are built once with a holder in their tag. bindView sets a
 * placeholder icon and posts a thumbnail request; LocalVideoModule's answer comes back through
 * showThumbnail with the same holder. A tap opens AVActivity for the row's video.
 */
package com.renvivex.swstclient.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.LocalVideoModule;
import com.renvivex.swstclient.activity.AVActivity;
import com.renvivex.swstclient.activity.AVListActivity;
import com.renvivex.swstclient.model.VideoItem;
import com.renvivex.swstclient.transport.DateFormatter;

import java.io.File;
import java.util.List;

/**
 * The video tab's rows. Each row asks LocalVideoModule for its thumbnail, which arrives later
 * through showThumbnail; a tap plays the video on the display.
 */
public class VideoListAdapter extends ViewHolderAdapter implements View.OnClickListener {
    private final Activity activity;
    private final LayoutInflater inflater;
    private List<VideoItem> items;

    public VideoListAdapter(Activity activity, List<VideoItem> items) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * item records which video the row currently shows, so late thumbnails can be matched to it.
     */
    private static class ViewHolder {
        private ImageView thumbnailView;
        private TextView nameView;
        private TextView durationView;
        private VideoItem item;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    protected View createView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_video_list, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.thumbnailView = (ImageView) view.findViewById(R.id.item_video_thumbnail_imageView);
        holder.nameView = (TextView) view.findViewById(R.id.item_video_name_textView);
        holder.durationView = (TextView) view.findViewById(R.id.item_video_duration_textView);
        view.setTag(holder);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindView(View view, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.item = items.get(position);
        holder.nameView.setText(holder.item.getName());
        // The placeholder shows until, and unless, the requested thumbnail arrives.
        holder.durationView.setText(DateFormatter.formatTime(holder.item.getDuration(), "time_short_type"));
        holder.thumbnailView.setImageResource(R.drawable.icon_media_video);
        // The holder is posted along with the view so that the answer can be checked against the
        // row's current item.
        EventBus.getInstance().post(new EventMessage(LocalVideoModule.ACTION_GET_VIDEO_THUMBNAIL),
                holder.item.getPath(), holder.thumbnailView, holder);
    }

    /** Shows a resolved thumbnail unless its row has been recycled for another video meanwhile. */
    public void showThumbnail(String videoPath, Object thumbnailView, Object holder) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // If the row has since been bound to another video, for example a.mp4 requested but the
        // row now showing b.mp4, the result is dropped.
        if (viewHolder.item != null && videoPath.equals(viewHolder.item.getPath())) {
            Glide.with(activity).load(new File(videoPath)).into((ImageView) thumbnailView);
        }
    }

    public void setItems(List<VideoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // The holder's item is the video currently bound to the row.
        AVActivity.start(activity, ((ViewHolder) view.getTag()).item, AVListActivity.TYPE_VIDEO);
    }
}
