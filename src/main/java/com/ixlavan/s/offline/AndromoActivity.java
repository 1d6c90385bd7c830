/*
 * Gives every screen the same start-up. onCreate has the subclass lay out its view through
 * setContentView(). If the subclass enables the toolbar and the layout holds one with id toolbar,
 * that toolbar becomes the support action bar, with an up arrow when isParentReachable() says so.
 * After creation, onPostCreate passes the theme's primary colour to onToolbarSwatchReady. The home
 * item finishes the screen instead of starting a parent, so up returns to whatever screen lies
 * beneath in the task.
 */
package com.ixlavan.s.offline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen, puts its toolbar up as the action bar and
 * reports the toolbar's colours to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a navigation style applies to a screen.
     */
    public static class ThemeHelper
    {
        /**
         * Up is offered in the named style only when the screen has one to go up to, that is when
         * it is not the first screen of its task.
         */
        public boolean isEnabledFor(Activity activity, String style)
        {
            return !activity.isTaskRoot();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the lookup below, because the toolbar exists only once the subclass's
        // layout is set; otherwise findViewById gives null and the action bar step is skipped.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && (toolbar != null)) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar can still give null here, so the up arrow is set only when a bar
            // was installed.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // -1 leaves the text colour to the screen, which takes it from the toolbar theme.
        onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Titles the action bar when one is installed; with the toolbar disabled or absent it sets the
     * window title instead, so any subclass may call it.
     */
    protected void setToolbarTitle(int titleResId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends the screens' own onCreateOptionsMenu(Menu), after they have inflated their items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow enabled in onCreate arrives as android.R.id.home; finishing pops this
        // screen rather than opening the parent, and true stops further handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad()
    {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);
}
