package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Stand-in for the support library's PreferenceFragmentCompat, on the framework PreferenceFragment:
 * a() (the compiled name of onCreatePreferences) builds the screen when the fragment is created.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
