package com.renvivex.swstclient.model;

import android.os.Parcel;

import com.renvivex.easiair.client.R;

/**
 * A track from the phone's media store. The title is the section header the audio list groups
 * the track under: the upper-case initial of its name, or "#".
 */
public class AudioItem extends MediaInfo {

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private final String title;

    public AudioItem(String title, String name, String path, long duration) {
        super(name, path, duration);
        this.title = title;
    }

    private AudioItem(Parcel in) {
        super(in);
        title = in.readString();
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getMediaType() {
        return TYPE_AUDIO;
    }

    @Override
    public int getTitleResId() {
        return R.string.media_audio_title;
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_media_audio;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
    }
}
