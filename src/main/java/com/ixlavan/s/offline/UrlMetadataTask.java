/*
 * A MetadataTask whose input is a url string.
 */
package com.ixlavan.s.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url.
 */
public class UrlMetadataTask extends MetadataTask<String>
{
    public UrlMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url)
    {
        // Given an empty map, so no extra request headers are sent with the url.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
