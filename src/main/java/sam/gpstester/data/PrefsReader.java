/*
 * Reads app settings from the default shared preferences and parses the list values, which are
 * stored as strings, into ints.
 */
package sam.gpstester.data;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class PrefsReader {

    private Context context;

    public PrefsReader(Context c) {
        // Keeping only the application context means the reader does not hold on to an activity
        // passed in.
        this.context = c.getApplicationContext();
    }

    public boolean isFilterSnrZero() {
        // whether satellites with 0 snr are filtered out
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("filter_snr_0_key", false);
    }

    /**
     * Returns 1 when the key is unset; a stored value that is not numeric makes Integer.parseInt
     * throw NumberFormatException.
     */
    public int getDeleteAidingMode() {
        // selected delete aiding mode
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).
                getString("delete_aiding_key", "1"));
    }

    public int getSpeedUnit() {
        // selected speed unit
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).
                getString("speed_unit_key", "1"));
    }
}
