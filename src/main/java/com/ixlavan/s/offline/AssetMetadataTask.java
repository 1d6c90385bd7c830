/*
 * Gives MetadataTask an asset as its source: the retriever reads only the descriptor's slice
 * (start offset and length) of the file, and the descriptor is closed in every case, even when
 * setDataSource throws.
 */
package com.ixlavan.s.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset through its file descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws Exception
    {
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            descriptor.close();
        }
    }
}
