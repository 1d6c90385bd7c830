package com.ixlavan.s.offline;

import android.app.Application;

/**
 * Stand-in for the push-notification client's Application base class, which cannot be had here:
 * a plain Application that registers for no pushes.
 */
public class AirBopApplication extends Application
{
}
