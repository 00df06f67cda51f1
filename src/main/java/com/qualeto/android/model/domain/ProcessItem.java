package com.qualeto.android.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A channel of an offline download. It is a value: two items of the same channel id and name are
 * equal, as items that went through a Parcel must be. As a JSON map key it is written as its
 * toString() and read back by valueOf(String).
 */
public class ProcessItem implements Parcelable {
    /**
     * Between the channel id and the name in toString(); an empty id stands for none.
     */
    private static final char SEPARATOR = '\n';

    public static final Parcelable.Creator<ProcessItem> CREATOR = new Parcelable.Creator<ProcessItem>() {
        @Override
        public ProcessItem createFromParcel(Parcel source) {
            return new ProcessItem(source.readString(), source.readString());
        }

        @Override
        public ProcessItem[] newArray(int size) {
            return new ProcessItem[size];
        }
    };

    /**
     * Null for the guess channel.
     */
    private String channelId;
    private String name;

    public ProcessItem(String channelId, String name) {
        this.channelId = channelId;
        this.name = name;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    /**
     * The item that toString() wrote.
     */
    public static ProcessItem valueOf(String text) {
        int separator = text.indexOf(SEPARATOR);
        String channelId = text.substring(0, separator);
        return new ProcessItem(channelId.isEmpty() ? null : channelId, text.substring(separator + 1));
    }

    @Override
    public String toString() {
        return (channelId == null ? "" : channelId) + SEPARATOR + name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelId);
        dest.writeString(name);
    }

    @Override
    public int hashCode() {
        return 31 * (channelId == null ? 0 : channelId.hashCode()) + (name == null ? 0 : name.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProcessItem)) {
            return false;
        }
        ProcessItem other = (ProcessItem) obj;
        return (channelId == null ? other.channelId == null : channelId.equals(other.channelId))
                && (name == null ? other.name == null : name.equals(other.name));
    }
}
