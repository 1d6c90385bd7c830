/*
 * onHandleIntent reads the track, the asset folder and the sound type from extras named with
 * PREFIX, calls setSound and sends the outcome through LocalBroadcastManager. setSound picks the
 * shared folder and the media store flags for the type, creates the media store entry and an
 * output stream for it, then copies into it the stream that open returns. open prefers the cached
 * download and falls back to the app's assets. Any IOException or RuntimeException on this path
 * becomes the error broadcast, so each request gets one reply.
 */
package com.ixlavan.s.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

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
    /**
     * Every extra and action name starts with this, e.g. PREFIX + "URI".
     */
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
        // A missing type means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Because the intent carries this category, a receiver's filter must list CATEGORY_DEFAULT
        // to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException
    {
        // A live source has no file to copy.
        if ((item == null) || item.source.isLive()) {
            throw new IOException("Only a file can be set as a sound");
        }
        String directory;
        // Any type other than notification or alarm, including the default, goes to the ringtones
        // folder.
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
        // The file keeps the url's last path segment: "tones/bell.mp3" gives "bell.mp3". A url
        // with no slash is used whole, because lastIndexOf returns -1 and the substring starts at
        // 0.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three kind flags is true, the one matching type; IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file itself, in the folder for the kind of sound.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = (uri != null) ? getContentResolver().openOutputStream(uri) : null;
        } else {
            // Before Q the app writes the file itself and records its path in the DATA column;
            // mkdirs creates the public folder when it is missing.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            target.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            out = new FileOutputStream(target);
        }
        if (out == null) {
            throw new IOException("The media store did not take " + name);
        }
        // Copies until read returns -1 at the end; out is closed in finally even when open or a
        // read throws.
        try (InputStream in = open(item, folder)) {
            byte[] buffer = new byte[16384];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        // Set only after the copy has finished, so the default never points at a partly written
        // file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * The downloaded copy of a track when there is one, else the asset.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // The same cache file the playlist screen uses, so a track downloaded there is found here.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cache != null) && cache.isDownloaded(item.url)) {
            return new FileInputStream(cache.getLocalPath(item.url));
        }
        // A remote track that is not downloaded has nothing local to read.
        if (!item.isAsset()) {
            throw new IOException(item.url + " is not downloaded");
        }
        // The asset path is folder/url, e.g. "audio" and "bell.mp3" give "audio/bell.mp3"; a null
        // or empty folder means the url alone.
        return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url);
    }
}
