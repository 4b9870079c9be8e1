/*
 * Adds no fields, so it parcels exactly what MediaInfo writes. CREATOR rebuilds an item through
 * the private Parcel constructor, which reads name, path and duration back in that order.
 */
package com.renvivex.swstclient.model;

import android.os.Parcel;

import com.renvivex.easiair.client.R;

/**
 * A video from the phone's media store.
 */
public class VideoItem extends MediaInfo {

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    public VideoItem(String name, String path, long duration) {
        super(name, path, duration);
    }

    private VideoItem(Parcel in) {
        super(in);
    }

    @Override
    public int getMediaType() {
        // Returns 1, the video value defined in MediaInfo.
        return TYPE_VIDEO;
    }

    @Override
    public int getTitleResId() {
        return R.string.media_video_title;
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_media_video;
    }
}
