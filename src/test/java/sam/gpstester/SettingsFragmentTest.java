/*
 * Opens the settings page and checks the defaults and entries of its three preferences. It then
 * shows that changing them alters the filter and speed unit used by the status page.
 */
package sam.gpstester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.util.List;

import sam.gpstester.ui.SettingsFragment;

public class SettingsFragmentTest extends AppTest {

    @Test
    public void settingsPageHoldsTheThreeChoicesThatThePagesRead() {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Idling lets the pager create the settings fragment, which page() can only find once it
        // exists.
        idle();
        SettingsFragment settings = page(SettingsFragment.class);
        CheckBoxPreference filter = settings.findPreference("filter_snr_0_key");
        ListPreference mode = settings.findPreference("delete_aiding_key");
        ListPreference unit = settings.findPreference("speed_unit_key");
        assertFalse(filter.isChecked());
        // Both lists default to "1", their first entry.
        assertEquals("1", mode.getValue());
        assertArrayEquals(activity.getResources().getStringArray(R.array.delete_aiding), mode.getEntries());
        assertEquals("1", unit.getValue());
        assertArrayEquals(new CharSequence[]{"m/s", "km/h", "mi/h"}, unit.getEntries());

        // Changes made through the preferences are persisted, and the next status and fix use
        // them.
        filter.setChecked(true);
        unit.setValue("2");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        click(R.id.gps_start);
        sendStatus(new float[]{3, 40, 120, 60, 1}, new float[]{7, 0, 200, 10, 0});
        sendLocation(10, 0);
        // Svid 7 with SNR 0 is dropped, and 10 m/s is shown as 10 × 3.6 = 36.0 km/h.
        assertEquals(List.of("3 40.0 120.0 60.0"), rows());
        assertEquals("36.0 km/h", text(R.id.speed_value));
    }
}
