package com.ixlavan.s.offline;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Overrides a() with an empty body, so it does nothing here.
     */
    @Override
    public final void a() {
    }
}
