/*
 * Base for the Robolectric tests. Before each test it resets static state, grants fine location,
 * builds MainActivity through setup (create, start, resume, visible), and turns on the GPS
 * provider in the shadow LocationManager. Helpers push simulated GNSS statuses, locations and
 * clicks through the shadows. Each one then drains the main looper, so broadcasts and view updates
 * have landed before a test asserts. Other helpers read what the status page shows.
 */
package sam.gpstester;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sam.gpstester.data.GpsData;
import sam.gpstester.ui.GpsStatusFragment;

/** Starts the real MainActivity with the GPS provider on and location permitted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected LocationManager locationManager;

    @Before
    public void startApp() {
        // static state outlives a test
        MainActivity.gpsRunning = false;
        GpsData.satellites = new ArrayList<>();
        GpsData.previousSatellites = new ArrayList<>();
        // Permission is granted before the activity exists, so a plain test can start gps at once.
        // Tests of the permission request deny it again themselves.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        locationManager = activity.getSystemService(LocationManager.class);
        // The provider is on by default. Tests of the enable-gps dialog switch it off before
        // tapping.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
    }

    /** runs what is due on the main thread, frames included */
    protected static void idle() {
        // Advancing the looper clock by a full second also runs messages posted with short delays,
        // such as frame callbacks and dialog animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** each satellite: svid, SNR, azimuth, elevation, used in fix (1) or not (0) */
    protected void sendStatus(float[]... satellites) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (float[] s : satellites) {
            // The builder takes elevation before azimuth, hence s[3] ahead of s[2]. For example,
            // {5, 30, 90, 45, 1} adds svid 5 at C/N0 30, elevation 45 and azimuth 90, used in the
            // fix.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, (int) s[0], s[1], s[3], s[2],
                    true, true, s[4] == 1, false, 0, false, 0);
        }
        // This reaches MainActivity only while its status callback is registered, that is after
        // gps_start.
        shadowOf(locationManager).simulateGnssStatus(builder.build());
        idle();
    }

    /**
     * Only fragments the pager has already created are listed. A page it has not built yet, such
     * as settings before the pager moves near it, makes this throw.
     */
    protected <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    protected View pageView(Class<? extends Fragment> type, int id) {
        return page(type).requireView().findViewById(id);
    }

    protected String text(int id) {
        // Text is always read from the status page, whichever page is current.
        return ((TextView) pageView(GpsStatusFragment.class, id)).getText().toString();
    }

    /** the rows of the satellite list, "prn snr azimuth elevation" each */
    protected List<String> rows() {
        RecyclerView list = (RecyclerView) pageView(GpsStatusFragment.class, R.id.satellite_list);
        List<String> rows = new ArrayList<>();
        // Only rows the RecyclerView has laid out are children, so rows scrolled out of sight are
        // not returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.prn)).getText() + " "
                    + ((TextView) row.findViewById(R.id.snr)).getText() + " "
                    + ((TextView) row.findViewById(R.id.azi)).getText() + " "
                    + ((TextView) row.findViewById(R.id.ele)).getText());
        }
        return rows;
    }

    protected void sendLocation(float speed, double altitude) {
        // These fixed values are what the tests assert, for example "139.5" for longitude and
        // "90.0" for bearing.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(139.5);
        location.setLatitude(35.25);
        location.setTime(1700000000000L);
        location.setSpeed(speed);
        location.setBearing(90);
        location.setAccuracy(4);
        location.setAltitude(altitude);
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }
}
