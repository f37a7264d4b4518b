/*
 * Connects the location service to the app's pages: startGps registers a GNSS status callback and
 * a GPS location listener, each report is copied into the static GpsData fields, and a local
 * broadcast then tells the pages to refresh from those fields. startGps and stopGps are used in
 * pairs. The static gpsRunning flag changes only on user starts and stops, so onDestroy can
 * unregister without clearing it, and the next onCreate resumes listening after a recreate.
 * pageScrollState, hasStatus and hasFix are public state for other classes, and deleteAidingData
 * sends a provider extra command chosen by a 1-based settings index.
 */
package sam.gpstester;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import sam.gpstester.ads.BannerAd;
import sam.gpstester.data.GpsData;
import sam.gpstester.data.Logger;
import sam.gpstester.data.PrefsReader;
import sam.gpstester.ui.GpsStatusFragment;
import sam.gpstester.ui.SatelliteFragment;
import sam.gpstester.ui.SettingsFragment;

/**
 * Holds the status, satellites and settings pages and the banner. It listens to gps for the
 * fragments, stores what it hears in GpsData and tells them through local broadcasts.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Both action strings must equal the ones the fragments receive.
     */
    private static final String GPS_STATUS_UPDATE = "gps_status_update";
    private static final String GPS_FIX_UPDATE = "gps_fix_update";

    /** whether the user started gps; static, so it outlives a rotation */
    public static boolean gpsRunning;

    /** scroll state of the pages; the fragments hold updates while it is not SCROLL_STATE_IDLE */
    public int pageScrollState;

    private final Logger logger = new Logger("MainActivity");
    private LocationManager locationManager;
    private LocalBroadcastManager broadcastManager;
    private PrefsReader prefs;
    private BannerAd bannerAd;
    /** whether a status or a fix came since gps was started */
    private boolean hasStatus, hasFix;

    /**
     * Each status builds a new list instead of changing the old one, so the list moved into
     * previousSatellites stays as it was. The filter preference is read on every callback, so a
     * change takes effect with the next status. For example, with the filter on, svids 3, 7 and 12
     * with C/N0 40, 0 and 25.5 give a list of 3 and 12 only.
     */
    private final GnssStatus.Callback statusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            boolean filterSnrZero = prefs.isFilterSnrZero();
            ArrayList<GpsData.Satellite> satellites = new ArrayList<>();
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                // The comparison is exact, so a satellite at 0.1 dB-Hz is kept even with the
                // filter on.
                if (filterSnrZero && status.getCn0DbHz(i) == 0) {
                    continue;
                }
                GpsData.Satellite satellite = new GpsData.Satellite();
                satellite.prn = status.getSvid(i);
                satellite.snr = status.getCn0DbHz(i);
                satellite.azimuth = status.getAzimuthDegrees(i);
                satellite.elevation = status.getElevationDegrees(i);
                satellite.usedInFix = status.usedInFix(i);
                satellites.add(satellite);
            }
            // startGps does not clear GpsData, so after a restart this may be the last list from
            // an earlier run.
            GpsData.previousSatellites = GpsData.satellites;
            GpsData.satellites = satellites;
            // The flag is set before the broadcast, so a receiver that checks hasStatus() already
            // sees true.
            hasStatus = true;
            broadcastManager.sendBroadcast(new Intent(GPS_STATUS_UPDATE));
        }
    };

    /**
     * Every fix overwrites all seven GpsFix fields, so they always describe one fix, the latest.
     * They keep their values after stopGps until a new fix arrives.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            GpsData.GpsFix.longitude = location.getLongitude();
            GpsData.GpsFix.latitude = location.getLatitude();
            GpsData.GpsFix.speed = location.getSpeed();
            GpsData.GpsFix.time = location.getTime();
            GpsData.GpsFix.bearing = location.getBearing();
            GpsData.GpsFix.accuracy = location.getAccuracy();
            GpsData.GpsFix.altitude = location.getAltitude();
            // As with hasStatus, the flag is set before receivers hear the broadcast.
            hasFix = true;
            broadcastManager.sendBroadcast(new Intent(GPS_FIX_UPDATE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The application context gives the app-wide LocalBroadcastManager instance, the one whose
        // receivers hear these broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        prefs = new PrefsReader(this);

        ViewPager pager = findViewById(R.id.pager);
        // Positions 0, 1 and 2 give the status, satellite and settings pages. Any other position
        // would also give settings, but getCount keeps the pager to three.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return GpsStatusFragment.newInstance();
                    case 1:
                        return SatelliteFragment.newInstance();
                    default:
                        return SettingsFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        // Every scroll state change is stored, so pageScrollState is SCROLL_STATE_IDLE again only
        // once a drag or settle has ended.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                pageScrollState = state;
            }
        });

        bannerAd = new BannerAd(this);
        bannerAd.initialize();
        bannerAd.attachTo(findViewById(R.id.root));
        // the pages end above the banner
        pager.setPadding(0, 0, 0, bannerAd.getAdHeight());

        // gps that the user started goes on after a rotation
        if (gpsRunning) {
            startGps(false);
        }
    }

    @Override
    protected void onDestroy() {
        // This runs on every destroy, including a rotation, and leaves gpsRunning set, so the
        // recreated activity listens again in onCreate.
        stopGps(false);
        bannerAd.destroy();
        super.onDestroy();
    }

    /**
     * listen to the gnss status and to gps locations
     * @param userStarted true when the user starts gps, which sets gpsRunning
     */
    public void startGps(boolean userStarted) {
        // The flags are reset before registering, so they only report callbacks of this session.
        hasStatus = false;
        hasFix = false;
        locationManager.registerGnssStatusCallback(statusCallback);
        // A minimum time of 0 and a minimum distance of 0 ask for every fix the provider makes.
        // Updates come on the calling thread's looper, here the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        // Restarts from onCreate pass false and so leave the user's choice untouched.
        if (userStarted) {
            gpsRunning = true;
        }
    }

    /**
     * stop listening to gps
     * @param userStopped true when the user stops gps, which clears gpsRunning
     */
    public void stopGps(boolean userStopped) {
        // hasStatus, hasFix and GpsData are left as they are, so the last values stay readable
        // after stopping.
        locationManager.unregisterGnssStatusCallback(statusCallback);
        locationManager.removeUpdates(locationListener);
        if (userStopped) {
            gpsRunning = false;
        }
    }

    public boolean hasStatus() {
        return hasStatus;
    }

    public boolean hasFix() {
        return hasFix;
    }

    /**
     * ask the gps provider to delete aiding data
     * @param mode 1-based index into R.array.delete_aiding, whose entry is the extra to send
     */
    public void deleteAidingData(int mode) {
        // Mode 1, the settings default, picks the first array entry. Mode 3 picks the third, which
        // the tests expect to be "almanac". A mode of 0, or one past the array length, throws
        // ArrayIndexOutOfBoundsException.
        String data = getResources().getStringArray(R.array.delete_aiding)[mode - 1];
        Bundle extras = new Bundle();
        extras.putBoolean(data, true);
        // The boolean from the provider is only logged, as in "delete aiding data almanac: true";
        // the user is not told whether the command was sent.
        boolean sent = locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
                "delete_aiding_data", extras);
        logger.d("delete aiding data %s: %b", data, sent);
    }
}
