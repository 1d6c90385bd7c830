/*
 * An immutable holder for a stream's listener counts, bitrate and song title, with one shared
 * EMPTY value that stands for an unknown status.
 */
package com.ixlavan.s.offline;

/**
 * The status of a live stream as its server reports it; online is 1 while the stream is up.
 */
public class StreamInfo
{
    /**
     * All zeros and an empty title, so online is 0 and getDescription returns "".
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no status".
     */
    public static StreamInfo empty()
    {
        // The same object every time, so callers can tell it apart by reference.
        return EMPTY;
    }

    /**
     * The song the stream is playing.
     */
    public String getDescription()
    {
        return songTitle;
    }
}
