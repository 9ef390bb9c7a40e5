package com.torrafen.eske;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Builds no preference screen of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {

    }
}
