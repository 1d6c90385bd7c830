/*
 * Robolectric tests of app-wide behaviour: the launch count and install date the application
 * stores, how AspectRatioImageView sizes itself against a target view, that the preferences
 * fragment attaches with an empty screen, and that two audio screens share the shuffle mode
 * through one preferences file. The image view cases go through the measure helper, which builds a
 * fresh activity and target for each call.
 */
package com.ixlavan.s.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application, the image view and the preferences fragment, as the manifest and layouts set
 * them up, and the modes both screens share.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    @Test
    public void launchesStoreTheInstallDateOnceAndCountEveryLaunch()
    {
        // Robolectric has already created the application once, so before the test acts the date
        // is set and the launch count is 1.
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = rate.getLong("android_rate_install_date", 0L);
        assertNotEquals(0L, installDate);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        assertEquals(app, AndromoApplication.getAppContext());

        // A second onCreate stands for another launch: the count goes to 2 and the install date
        // stays the same.
        app.onCreate();
        assertEquals(installDate, rate.getLong("android_rate_install_date", 0L));
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
    }

    /**
     * Builds an AspectRatioImageView inside a 400 by 400 target whose id matches targetId, gives
     * it a square drawable and measures it with the given specs; adjust and widthRatio are passed
     * as attribute text.
     */
    private static AspectRatioImageView measure(String adjust, String widthRatio, int widthSpec, int heightSpec)
    {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.targetId, "@+id/toolbar")
                .build();
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.toolbar);
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // 24 x 24 pixels, a square.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)));
        target.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesShape()
    {
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int exactly100 = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);

        // Adjusting height from width keeps the width of 300 and sets the height to match the
        // square: 300.
        AspectRatioImageView byWidth = measure("width", "1.0", exactly300, exactly100);
        assertEquals(300, byWidth.getMeasuredHeight());

        // Adjusting width from height keeps the height of 100 and matches the width to it.
        AspectRatioImageView byHeight = measure("height", "1.0", exactly300, exactly100);
        assertEquals(100, byHeight.getMeasuredWidth());

        // With both flags the view fits the smaller side, so 300 by 100 becomes 100 by 100.
        AspectRatioImageView both = measure("width|height", "1.0", exactly300, exactly100);
        assertEquals(100, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // Half the 400 pixel wide target caps the width at 200.
        AspectRatioImageView capped = measure("width|height", "0.5", exactly300, exactly300);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(200, capped.getMeasuredHeight());

        // In a window without the target, the walk up ends at the window and the specs stay.
        ((FrameLayout) capped.getParent()).removeView(capped);
        ((FragmentActivity) capped.getContext()).setContentView(capped);
        capped.measure(exactly300, exactly300);
        assertEquals(300, capped.getMeasuredWidth());
    }

    @Test
    public void preferencesFragmentCreatesAnEmptyScreen()
    {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so its list view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getListView());
        // A null screen counts as zero preferences.
        assertEquals(0, fragment.getPreferenceScreen() == null ? 0 : fragment.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void theShuffleModeChosenOnOneScreenIsTheOneTheOtherShows()
    {
        new Harness();
        Audio539507 first = Robolectric.buildActivity(Audio539507.class).setup().get();
        // The first tap turns shuffle on and saves it.
        first.findViewById(R.id.indicator_shuffle).performClick();

        Audio565594 second = Robolectric.buildActivity(Audio565594.class).setup().get();
        second.findViewById(R.id.indicator_shuffle).performClick();
        // The second screen read SHUFFLE from the shared file, so its tap turned shuffle off.
        assertEquals("Shuffle is off", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Read through the first screen's context, which shows that both screens write to the file
        // named after AudioActivity.
        assertEquals("SEQUENTIAL", first.getSharedPreferences("com.ixlavan.s.offline.AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }
}
