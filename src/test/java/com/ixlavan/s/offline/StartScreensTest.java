/*
 * Finds every launcher activity of the app's package through the package manager and starts each
 * one with that MAIN/LAUNCHER intent. After running the services, it prints the action-bar title,
 * each playlist row and the state of the playback controls. Each screen must show four rows, and
 * both screen classes must be among the launcher entries. The printed output is for a person to
 * read; only the assertions decide whether the test passes.
 */
package com.ixlavan.s.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts each screen the way the launcher does, with its MAIN/LAUNCHER intent, and prints what it
 * shows: `mvn -q test -Dtest=StartScreensTest`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest
{
    @Test
    public void launcherStartsBothScreensWithTheirExpandedPlaylists()
    {
        Harness harness = new Harness();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(harness.app.getPackageName());
        // The activities come from the manifest Robolectric loads, so a screen that loses its
        // launcher intent filter drops out here and fails the checks at the end.
        List<ResolveInfo> screens = harness.app.getPackageManager().queryIntentActivities(main, 0);
        List<String> names = new ArrayList<>();
        for (ResolveInfo screen : screens) {
            names.add(screen.activityInfo.name);
            // Copying the intent keeps its action and category, and the explicit class name makes
            // Robolectric start exactly this entry.
            Intent launch = new Intent(main).setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
            Activity activity = Robolectric.buildActivity(activityClass(screen.activityInfo.name), launch).setup().get();
            harness.runServices();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            // Each screen is assumed to be an AppCompatActivity with a support action bar;
            // otherwise the cast or the getTitle call throws.
            System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + " (" + screen.activityInfo.name + ")");
            for (int i = 0; i < adapter.getItemCount(); i++) {
                System.out.println("  " + i + ". " + adapter.getItem(i).title + " - " + adapter.getItem(i).description);
            }
            System.out.println("  now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                    + "; play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
                    + ", seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled")
                    + ", time " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                    + "/" + ((TextView) activity.findViewById(R.id.time_total)).getText());
            // Two tracks in assets and the two episodes of the podcast feed.
            assertEquals(4, adapter.getItemCount());
        }
        // Checking with contains rather than a count lets other launcher entries exist without
        // failing the test.
        assertTrue(names.contains(Audio539507.class.getName()));
        assertTrue(names.contains(Audio565594.class.getName()));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name)
    {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A class named in the manifest but missing from the classpath fails the test with the
            // original exception as its cause.
            throw new AssertionError(e);
        }
    }

    private static String shown(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
