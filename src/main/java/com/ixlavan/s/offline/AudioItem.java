/*
 * Describes one playable track and carries it between components as a Parcelable. url, title,
 * description and source are fixed at construction, while artist, album and year are tags filled
 * in afterwards. Identity rests on the url alone, so two items with different titles but the same
 * url count as the same track.
 */
package com.ixlavan.s.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset name (under the playlist's folder), the address of
 * a remote file, or the address of a live stream, as the source says.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. The names in lower case are the words of the *_track_types
     * arrays; a "podcast" entry is expanded into its items before a playlist is built.
     */
    public enum Source
    {
        ASSET, REMOTE, STREAM;

        public boolean isLive()
        {
            return this == STREAM;
        }
    }

    /**
     * empty() always returns this one instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public final String url;
    public final String title;
    public final String description;
    public final Source source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    public boolean isDownloadable()
    {
        return source == Source.REMOTE;
    }

    /**
     * Remote files and streams have an address worth sharing; an asset's name is not one.
     */
    public boolean showsUrl()
    {
        return !isAsset();
    }

    /**
     * Two items match when they play the same url.
     */
    public boolean matches(AudioItem other)
    {
        return (other != null) && (url != null) && url.equals(other.url);
    }

    /**
     * True for the same reference (both null included) or for a non-null a whose url equals b's; a
     * null url never matches another object.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b)
    {
        return (a == b) || ((a != null) && a.matches(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order of writes must match the reads in createFromParcel exactly, since a Parcel has
        // no field names; source goes as its enum name and is rebuilt with valueOf.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
