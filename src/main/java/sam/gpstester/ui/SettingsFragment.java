/*
 * Shows the settings screen built from the preferences XML resource, with the dividers between
 * items removed.
 */
package sam.gpstester.ui;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import sam.gpstester.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // With a null rootKey the whole hierarchy is inflated; otherwise only the sub-screen with
        // that key is shown.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDivider(null);
    }
}
