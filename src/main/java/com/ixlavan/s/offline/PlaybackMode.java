/*
 * STREAM is the only mode there is.
 */
package com.ixlavan.s.offline;

/**
 * How the screens play their tracks.
 */
public enum PlaybackMode
{
    STREAM
}
