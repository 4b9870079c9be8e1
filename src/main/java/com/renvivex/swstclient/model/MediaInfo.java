package com.renvivex.swstclient.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A local video or audio file the player screen offers to the display. The path keeps its
 * leading '/', since the file server's URL is the port followed directly by the path.
 */
public abstract class MediaInfo implements Parcelable {
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;

    private final String name;
    private final String path;
    private final long duration;

    protected MediaInfo(String name, String path, long duration) {
        this.name = name;
        this.path = path;
        this.duration = duration;
    }

    protected MediaInfo(Parcel in) {
        this(in.readString(), in.readString(), in.readLong());
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /** In milliseconds. */
    public long getDuration() {
        return duration;
    }

    /** 1 video, 2 audio: the type the file server and the player use. */
    public abstract int getMediaType();

    /** The player screen's title. */
    public abstract int getTitleResId();

    /** The player screen's picture of the media kind. */
    public abstract int getIconResId();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
