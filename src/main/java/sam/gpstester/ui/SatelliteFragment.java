package sam.gpstester.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import sam.gpstester.MainActivity;
import sam.gpstester.R;
import sam.gpstester.data.GpsData;
import sam.gpstester.view.GpsMapView;
import sam.gpstester.view.SatelliteListView;

/**
 * A fragment that shows a GpsMapView which displays the sky view of all satellites,
 * it also has a SatelliteListView to show the satellites details
 */
public class SatelliteFragment extends Fragment {

    /**
     * Must equal the action string the broadcaster sends; GpsStatusFragment declares the same
     * value.
     */
    private static final String GPS_STATUS_UPDATE = "gps_status_update";

    public static SatelliteFragment newInstance() {
        return new SatelliteFragment();
    }

    private GpsMapView mapView;
    private AppCompatTextView usedInFixView;
    private AppCompatTextView notUsedInFixView;
    private AppCompatTextView numberOfSvView;
    private SatelliteListView satelliteListView;

    private LocalBroadcastManager broadcastManager;
    /** broadcast receiver to handle status update from gps */
    private BroadcastReceiver gpsReceiver;
    /** idle handler to update fragment views */
    private MessageQueue.IdleHandler idleHandler;
    /** activity this fragment is associated with */
    private MainActivity activity;

    /**
     * register broadcast receiver for gps_status_update
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(GPS_STATUS_UPDATE);
        // Updates arrive only between onStart and onStop; anything broadcast while stopped is
        // lost, and onViewCreated redraws from GpsData instead.
        broadcastManager.registerReceiver(gpsReceiver, filter);
    }

    /**
     * unregister broadcast receiver
     */
    @Override
    public void onStop() {
        // discard a pending update so it doesn't run after the fragment stopped
        Looper.myQueue().removeIdleHandler(idleHandler);
        // Removing an idle handler that was never added does nothing, so no check is needed first.
        broadcastManager.unregisterReceiver(gpsReceiver);
        super.onStop();
    }

    /**
     * Sizes the views to the screen and shows the number of satellites
     * right away if satellite data is already available
     *
     * @param view root view of the fragment
     * @param savedInstanceState current state of the fragment
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // give the text views half of the width left inside the margins each
        DisplayMetrics metrics = requireActivity().getResources().getDisplayMetrics();
        Resources res = getResources();
        // Screen width minus both margins on each side, e.g. 1080 - 2*16 - 2*24 = 1000 px, so each
        // text view gets 500 px.
        int width = (int) (metrics.widthPixels -
                res.getDimension(R.dimen.cardview_horizontal_margin) * 2f -
                res.getDimension(R.dimen.activity_horizontal_margin) * 2f);
        int halfWidth = width / 2;

        usedInFixView.setWidth(halfWidth);
        notUsedInFixView.setWidth(halfWidth);
        numberOfSvView.setWidth(halfWidth);

        // update fragment views appropriately
        if (((MainActivity) requireActivity()).hasStatus()) {
            // true forces a redraw even when the list is unchanged, because these views were just
            // created and are still empty.
            updateViews(true);
        } else {
            // No status yet, so the count stays blank instead of showing 0.
            numberOfSvView.setText("");
        }

        // Subtracts only the card margin, so this is wider than width above.
        int fillScreenWidth = (int)(metrics.widthPixels -
                res.getDimension(R.dimen.cardview_horizontal_margin) * 2f);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: the sky map is a square as wide as the text row, and the list is two
            // thirds of the card width, e.g. 1048 * 2 / 3 = 698 px after integer division.
            mapView.setDimensions(width, width);
            mapView.setSizeBase(width);
            satelliteListView.setHeight(fillScreenWidth * 2 / 3);
            satelliteListView.setSizeBase(fillScreenWidth);
        } else {
            int fillScreenHeight = (int)(metrics.heightPixels -
                    res.getDimension(R.dimen.cardview_horizontal_margin) * 2f);
            // Landscape sizes everything from the screen height, so the square map fits
            // vertically.
            mapView.setDimensions(fillScreenHeight, fillScreenHeight);
            mapView.setSizeBase(fillScreenHeight);
            satelliteListView.setHeight(fillScreenHeight * 2 / 3);
            satelliteListView.setSizeBase(fillScreenHeight);
        }
    }

    /**
     * init data fields
     * @param savedInstanceState current fragment state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the receiver, which reads pageScrollState on every broadcast.
        activity = (MainActivity) requireActivity();

        broadcastManager = LocalBroadcastManager.getInstance(requireActivity()
                .getApplicationContext());

        // Returning false removes the handler after it runs, so each queued update runs once.
        idleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                // runs on the ui thread once it is idle
                updateViews(false);
                return false;
            }
        };
        createReceiver();
    }

    /**
     * create view based on screen orientation, and init view references
     *
     * @param inflater layout inflator
     * @param container parent container
     * @param savedInstanceState previous fragment state
     * @return the inflated layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Both layouts must contain every id looked up below, or the later calls fail.
        View view = inflater.inflate(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                        R.layout.fragment_gps_satellite : R.layout.fragment_gps_satellite_landscape,
                container, false);
        
        mapView = view.findViewById(R.id.gps_map_view);
        usedInFixView = view.findViewById(R.id.used_in_fix);
        notUsedInFixView = view.findViewById(R.id.not_used_in_fix);
        numberOfSvView = view.findViewById(R.id.number_of_sv);
        satelliteListView = view.findViewById(R.id.satellite_list);
        
        return view;
    }

    /**
     * create broadcast receiver to handle gps_status_update
     */
    private void createReceiver() {
        gpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A broadcast with no action is ignored.
                if (action == null) {
                    return;
                }
                switch (action) {
                    case GPS_STATUS_UPDATE:
                        // only update while the pages are not scrolling
                        if (activity.pageScrollState != ViewPager.SCROLL_STATE_IDLE) {
                            break;
                        }

                        // update now if the fragment is ready
                        if (isResumed()) {
                            updateViews(false);
                        } else {
                            // queue this update when ui thread idle
                            Looper.myQueue().addIdleHandler(idleHandler);
                        }
                        break;
                }
            }
        };
    }

    /**
     * update the views by iterating through satellite list
     * in particular, this will update the number of satellites
     * @param updateUnchangedData whether to update even list of satellites do not change
     */
    private void updateViews(boolean updateUnchangedData) {

        // The map and the count are redrawn only on a change, but the list is redrawn on every
        // call.
        if (updateUnchangedData || satellitesChanged()) {
            int numberOfSv = GpsData.satellites.size();

            mapView.setDrawSatellite(true);
            numberOfSvView.setText(getString(R.string.number_of_sv, numberOfSv));
            mapView.invalidate();
        }
        satelliteListView.setDrawSatellite(true);
        satelliteListView.invalidate();
    }

    /**
     * Checks the size first, so get(i) on the previous list stays in range. The comparison goes by
     * index, so a reordering counts as a change. snr is not compared, so a change in snr alone
     * does not redraw the map.
     */
    private boolean satellitesChanged() {
        if (GpsData.satellites.size() != GpsData.previousSatellites.size()) {
            return true;
        }
        for (int i = 0; i < GpsData.satellites.size(); i++) {
            GpsData.Satellite satellite = GpsData.satellites.get(i);
            GpsData.Satellite previousSatellite = GpsData.previousSatellites.get(i);
            if (satellite.elevation != previousSatellite.elevation ||
                satellite.azimuth != previousSatellite.azimuth ||
                satellite.usedInFix != previousSatellite.usedInFix) {
                return true;
            }
        }
        return false;
    }
}
