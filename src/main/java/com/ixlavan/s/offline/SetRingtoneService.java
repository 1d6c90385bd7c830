package com.ixlavan.s.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (an asset
 * under AUDIO_FOLDER, or a downloaded file) into the shared folder for that kind of sound,
 * registers the copy with the media store as that kind and sets it as the default for
 * RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.ixlavan.s.offline.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException
    {
        if ((item == null) || item.source.isLive()) {
            throw new IOException("Only a file can be set as a sound");
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.url.substring(item.url.lastIndexOf('/') + 1));
        target.getParentFile().mkdirs();
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException("The media store did not take " + target);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * The downloaded copy of a track when there is one, else the asset.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cache != null) && cache.isDownloaded(item.url)) {
            return new FileInputStream(cache.getLocalPath(item.url));
        }
        if (!item.isAsset()) {
            throw new IOException(item.url + " is not downloaded");
        }
        return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url);
    }
}
