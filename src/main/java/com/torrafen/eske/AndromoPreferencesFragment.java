/*
 * An empty preference screen: the final onCreatePreferences loads no preferences.
 */
package com.torrafen.eske;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
