/*
 * Sets sounds through groups 1 to 3 of a row's menu on the screen the test is constructed with,
 * and checks the result through RingtoneManager's default URIs and the MediaStore rows behind
 * them. allowWritingSettings mounts external storage and sets the WRITE_SETTINGS app-op before
 * each test starts the screen. When the app-op is denied, the screen asks first, opens the system
 * page for the package, and sets nothing if that page returns cancelled.
 */
package com.ixlavan.s.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's menu, on each screen.
 */
public class RingtoneTest extends ScreenTest
{

    public RingtoneTest(Class<? extends Activity> screenClass)
    {
        super(screenClass);
    }

    /**
     * Storage is mounted in every case so that only the app-op differs between tests; MODE_ERRORED
     * makes the op denied.
     */
    private void allowWritingSettings(boolean allowed)
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) harness.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachKindOfSoundBecomesTheDefault()
    {
        allowWritingSettings(true);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Groups 1, 2 and 3 line up with ringtone, notification and alarm, and each copy is
        // expected in the matching standard folder; for example, group 2 pairs TYPE_NOTIFICATION
        // with DIRECTORY_NOTIFICATIONS.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            select(group);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(harness.app, types[group - 1]);
            assertNotNull(sound);
            // The default URI points at a MediaStore row whose DATA column holds the copied file's
            // path; that file must be non-empty and sit in the folder for its kind.
            try (Cursor row = harness.app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                row.moveToFirst();
                File copy = new File(row.getString(0));
                assertEquals(folders[group - 1], copy.getParentFile().getName());
                assertTrue(copy.length() > 0);
            }
        }
    }

    @Test
    public void aLiveStreamIsRefused() throws IOException
    {
        allowWritingSettings(true);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        harness.writePlaylistFile(screenClass.getSimpleName(),
                "{\"url\":\"http://localhost/live\",\"title\":\"Radio\",\"description\":\"\",\"source\":\"STREAM\"}");
        start();
        select(3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The refusal must also leave no alarm default set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedAndNothingIsSet()
    {
        allowWritingSettings(false);
        start();
        select(1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the prompt must open the system screen for managing write settings for this
        // package.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.ixlavan.s.offline", settings.getDataString());

        // Coming back from that screen cancelled, with the app-op still denied, must leave the
        // ringtone default unset.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        harness.runServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_RINGTONE));
    }
}
