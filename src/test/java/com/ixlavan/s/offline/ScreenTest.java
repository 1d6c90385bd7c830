/*
 * Makes every subclass run once per screen class through Robolectric's parameterized runner, and
 * holds the per-test Harness, controller and activity. start() must come first, because screen and
 * controller stay null until it runs. Each helper performs one UI action and then runs the
 * services, so the tests see the service state that follows the action.
 */
package com.ixlavan.s.offline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;

/**
 * Runs each test on both screens, which are one screen written twice.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // The name pattern {0} labels each run with the screen class, so a failure shows which
        // screen broke.
        return Arrays.asList(new Object[][]{{Audio539507.class}, {Audio565594.class}});
    }

    protected final Class<? extends Activity> screenClass;
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh Harness.
     */
    protected final Harness harness = new Harness();
    /**
     * Kept so that tests can call recreate() to simulate a rotation.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;

    protected ScreenTest(Class<? extends Activity> screenClass)
    {
        this.screenClass = screenClass;
    }

    /**
     * Starts the screen and runs the services it starts.
     */
    protected void start()
    {
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        harness.runServices();
    }

    protected void click(int id)
    {
        screen.findViewById(id).performClick();
        harness.runServices();
    }

    protected void tapRow(int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // This throws NullPointerException if the row is not laid out yet.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        harness.runServices();
    }

    /**
     * Picks the entry of the first row's menu in the given group.
     */
    protected void select(int group)
    {
        screen.onContextItemSelected(Harness.rowMenuItem(screen, 0, group));
        harness.runServices();
    }
}
