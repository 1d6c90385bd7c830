/*
 * Builds one AudioService and one AudioCacheService for each Harness and registers their binders
 * for the intents the screens bind with, so every binding reaches these same instances.
 * Robolectric only records started services, so run and runServices replay each recorded intent.
 * The two shared services get onStartCommand directly, while any other service class is built from
 * its intent, started, and has its own looper idled. The constructor clears static state that
 * would otherwise carry over between tests, and it makes background work and media timing
 * predictable.
 */
package com.ixlavan.s.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's services under Robolectric the way the system would: one AudioService and one
 * AudioCacheService that the screens bind to, and every service the app starts run for real.
 */
final class Harness
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;

    Harness()
    {
        // Background tasks run at once; their results still arrive through the main looper.
        // The cache maps and the broadcast receivers outlive a test in static fields.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // File-descriptor sources are keyed by "asset@" and their offset, and every source then
        // reports the 3000 ms duration and zero preparation delay set on the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // The screens bind to AudioService with two different actions, and both are registered so
        // each binding returns this one instance.
        for (String action : new String[]{"com.ixlavan.s.offline.audio.action.START", AudioService.ACTION_PLAY}) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class), audioName, audio.onBind(null));
        }
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Runs the services started so far, and those they start in turn, and delivers what they
     * broadcast.
     */
    void runServices()
    {
        idle();
        // A service that is run may start further services, so the queue is read again until it is
        // empty, with the main looper idled after each run so that results and broadcasts are
        // delivered.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            run(intent);
            idle();
        }
    }

    void run(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        // Robolectric lists the intents the screens bind with too; binding started nothing.
        boolean bindOnly = (intent.getAction() == null) || intent.getAction().endsWith("action.START");
        // Only the two shared services are skipped for bind intents; any other class is still run
        // even when its intent has no action.
        if (bindOnly && (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName()))) {
            return;
        }
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                // Each intent gets a fresh service instance. Idling mServiceLooper, the worker
                // looper field an IntentService keeps, makes it handle the intent before run
                // returns.
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The entry of a row's context menu in the given group, as a long press builds the menu.
     */
    static MenuItem rowMenuItem(android.app.Activity screen, int position, int group)
    {
        // The menu is built fresh from the row's holder on every call, so it reflects the row's
        // current state. The row at that position must be laid out, and the first item in the
        // group is returned, or null if there is none.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter.RowHolder row = (PlaylistAdapter.RowHolder) list.findViewHolderForAdapterPosition(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.onCreateContextMenu(menu, row.itemView, null);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Writes a playlist file by hand, as PlaylistStore writes one, for the given screen.
     */
    void writePlaylistFile(String screen, String itemsJson) throws java.io.IOException
    {
        // The items are spliced into the array as they are given, so itemsJson must be
        // comma-separated JSON objects; the playlist id is the screen name followed by /hand.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + screen + "/hand\",\"items\":[" + itemsJson + "]}";
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name.
        try (java.io.OutputStream out = app.openFileOutput(screen + "_playlist.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    static void idle()
    {
        // Runs only what is already due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
