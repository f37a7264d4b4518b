package sam.gpstester.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import sam.gpstester.MainActivity;
import sam.gpstester.R;
import sam.gpstester.data.GpsData;
import sam.gpstester.data.PrefsReader;

/**
 * A fragment that has a list of satellites and show information on GPS using
 * the device, as well its current location.
 * It has buttons to start and stop gps, and to delete aiding data
 *
 */
public class GpsStatusFragment extends Fragment implements View.OnClickListener {

    /**
     * Both action strings must equal the ones the broadcaster sends.
     */
    private static final String GPS_STATUS_UPDATE = "gps_status_update";
    private static final String GPS_FIX_UPDATE = "gps_fix_update";

    // target request codes of the confirmation dialogs
    private static final int REQUEST_DELETE_AIDING = 0;
    /**
     * These share the value 1 with REQUEST_START_GPS, but they don't collide, because dialog
     * results and permission results come through different callbacks.
     */
    private static final int REQUEST_GPS_SETTINGS = 1;

    // request codes of the permission requests
    private static final int REQUEST_START_GPS = 1;
    private static final int REQUEST_DELETE_AIDING_PERMISSION = 2;

    /**
     * create a new instance of GpsStatusFragment
     * @return an instance of GpsStatusFragment
     */
    public static GpsStatusFragment newInstance() {
        return new GpsStatusFragment();
    }
    
    private RecyclerView satelliteList;
    private SatelliteAdapter satelliteAdapter;
    // the cards for satellite list and location
    private CardView satelliteContainer, locationContainer;

    private AppCompatTextView longitudeView, latitudeView,
                              speedView, timeView,
                              bearingView, accuracyView, altitudeView;

    /** broadcast manager to receive update broadcasts */
    private LocalBroadcastManager broadcastManager;

    /** broadcast receiver to handle status update from gps */
    private BroadcastReceiver gpsReceiver;

    /** idle handlers to update the views */
    private MessageQueue.IdleHandler statusIdleHandler, fixIdleHandler;
    /**
     * a reference to MainActivity:
     * init in onCreate, used for many things in this fragment
     */
    private MainActivity activity;
    /**
     * One callback is reused for every diff; setLists must be called before each calculation.
     */
    private SatelliteDiffCallback satelliteDiffCallback = new SatelliteDiffCallback();

    /**
     * Reused for every fix; Calendar.getInstance uses the default time zone, so the shown time is
     * local.
     */
    private Calendar calendar;
    private PrefsReader prefs;

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filters = new IntentFilter(GPS_STATUS_UPDATE);
        filters.addAction(GPS_FIX_UPDATE);
        // One receiver handles both actions; the switch in createReceiver tells them apart.
        broadcastManager.registerReceiver(gpsReceiver, filters);
    }

    /**
     * stop any looper msg if there is any
     */
    @Override
    public void onStop() {
        // stop any looper msg if there is any
        MessageQueue msgQueue =  Looper.myQueue();
        // Pending updates are dropped so they cannot touch views after the fragment has stopped.
        msgQueue.removeIdleHandler(fixIdleHandler);
        msgQueue.removeIdleHandler(statusIdleHandler);

        broadcastManager.unregisterReceiver(gpsReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter survives view recreation. It holds the list object itself rather than a
        // copy, so it always reads the current contents.
        if (satelliteAdapter == null) {
            satelliteAdapter = new SatelliteAdapter(GpsData.satellites, this);
        }
        satelliteList.setAdapter(satelliteAdapter);

        MainActivity mainActivity = (MainActivity) requireActivity();

        // if the activity already has data, we update the data fields, to make sure nothing is stale.
        if (mainActivity.hasFix()) {
            updateLocationViews();
        } else if (mainActivity.hasStatus()) {
            clearLocationViews();
        }
    }

    /**
     * initialize fields, idle handlers and the broadcast receiver
     * @param savedInstanceState current fragment state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) requireActivity();
        prefs = new PrefsReader(requireActivity());
        broadcastManager = LocalBroadcastManager.getInstance(requireActivity()
                .getApplicationContext());
        calendar = Calendar.getInstance();
        // initialize idle handlers
        statusIdleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                updateSatelliteList();
                return false;
            }
        };
        fixIdleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                updateLocationViews();
                return false;
            }
        };
        createReceiver();
    }

    /**
     * Called after onCreate, creating the list of views and
     * set constrains.
     * @param inflater layout inflater
     * @param container parrent view
     * @param savedInstanceState last instance state, if applicable
     * @return the created root view
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        boolean portrait = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;

        View view = inflater.inflate(
                portrait ? R.layout.fragment_gps_status : R.layout.fragment_gps_status_landscape,
                container, false);

        // buttons to interact with gps
        view.findViewById(R.id.gps_start).setOnClickListener(this);
        view.findViewById(R.id.gps_stop).setOnClickListener(this);
        view.findViewById(R.id.delete_aiding).setOnClickListener(this);

        satelliteList = view.findViewById(R.id.satellite_list);
        // Adapter changes do not resize the list here, so updateSatelliteList requests a layout
        // itself when the count changes.
        satelliteList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        satelliteList.setLayoutManager(layoutManager);

        // keep up to 36 recycled rows
        RecyclerView.RecycledViewPool pool = satelliteList.getRecycledViewPool();
        // The adapter never overrides the view type, so every row uses type 0, and up to 36 of
        // them are kept for reuse.
        pool.setMaxRecycledViews(0, 36);
        // No animator, so rows change in place on each frequent update instead of animating.
        satelliteList.setItemAnimator(null);

        satelliteContainer = view.findViewById(R.id.satellite_container);
        locationContainer = view.findViewById(R.id.location_container);
        longitudeView = locationContainer.findViewById(R.id.longitude_value);
        latitudeView = locationContainer.findViewById(R.id.latitude_value);
        speedView = locationContainer.findViewById(R.id.speed_value);
        timeView = locationContainer.findViewById(R.id.time_value);
        bearingView = locationContainer.findViewById(R.id.bearing_value);
        accuracyView = locationContainer.findViewById(R.id.accuracy_value);
        altitudeView = locationContainer.findViewById(R.id.altitude_value);

        return view;
    }

    /**
     * handles the results of the confirmation dialogs for
     * deleting aiding data and for opening the gps settings
     * @param requestCode target request code of the dialog
     * @param resultCode result of the dialog
     * @param data intent carrying the dialog arguments
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than the two dialog codes are ignored.
        switch(requestCode) {
            case REQUEST_DELETE_AIDING:
                onDeleteAidingResult(resultCode, data);
                break;
            case REQUEST_GPS_SETTINGS:
                onGpsSettingsResult(resultCode, data);
                break;
        }
    }

    /**
     * continues the started action when the user grants the permission
     * @param requestCode request code of the permission request
     * @param permissions permission string array
     * @param grantResults int array with the result code
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_START_GPS:
                // An empty grantResults array is treated like a denial. On denial nothing happens
                // and the user has to tap again.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // start gps if permission granted
                    startGps();
                }
                break;
            case REQUEST_DELETE_AIDING_PERMISSION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDeleteAidingDialog();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gps_start:
                onStartGpsClicked(view);
                break;
            case R.id.gps_stop:
                stopGps(view);
                break;
            case R.id.delete_aiding:
                onDeleteAidingClicked(view);
        }
    }

    /**
     * create broadcast receiver to handle gps_status_update,
     * and gps_fix_update
     */
    private void createReceiver() {
        gpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    case GPS_STATUS_UPDATE:
                        // only update while the pages are not scrolling
                        if (activity.pageScrollState != ViewPager.SCROLL_STATE_IDLE) {
                            break;
                        }
                        // Updates that arrive while scrolling are dropped, not queued.
                        if (isResumed()) {
                            updateSatelliteList();
                        } else {
                            // queue this update when ui thread idle
                            Looper.myQueue().addIdleHandler(statusIdleHandler);
                        }
                        break;
                    case GPS_FIX_UPDATE:
                        // only update while the pages are not scrolling
                        if (activity.pageScrollState != ViewPager.SCROLL_STATE_IDLE) {
                            break;
                        }
                        // update now if the fragment is ready, otherwise when the ui thread is idle
                        if (isResumed()) {
                            updateLocationViews();
                        } else {
                            Looper.myQueue().addIdleHandler(fixIdleHandler);
                        }
                        break;
                }
            }
        };
    }


    /**
     * The provider check comes before the permission check. If gps is off, only the settings
     * dialog is shown and no permission is requested.
     */
    private void onStartGpsClicked(View view) {
        LocationManager locationManager = (LocationManager)requireActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ConfirmDialogFragment dialog =
                    ConfirmDialogFragment.newInstance(
                            getString(R.string.request_user_enable_gps)
                    );
            // The answer comes back through onActivityResult as REQUEST_GPS_SETTINGS.
            dialog.setTargetFragment(this, REQUEST_GPS_SETTINGS);
            dialog.show(requireActivity().getSupportFragmentManager(), "request_user_enable_gps");
            return;
        }
        if (ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // ask for location permission
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_START_GPS
            );
        } else {
            startGps();
        }
    }
    /**
     * if gps is not running, show the satellite and location cards,
     * clear the location views and ask the activity to start gps
     */
    private void startGps() {
        // Does nothing while gps runs, so repeated taps neither restart gps nor clear the shown
        // fix.
        if (MainActivity.gpsRunning) {
            return;
        }

        satelliteContainer.setVisibility(View.VISIBLE);
        locationContainer.setVisibility(View.VISIBLE);
        // Clears the previous fix so stale values are not shown while a new one is awaited.
        clearLocationViews();
        ((MainActivity) requireActivity()).startGps(true);
    }

    /**
     * stop gps if it has been started before
     * @param view button that starts this action
     */
    private void stopGps(View view) {
        // Does nothing if gps is not running.
        if (!MainActivity.gpsRunning) {
            return;
        }
        ((MainActivity)requireActivity()).stopGps(true);
    }

    private void clearLocationViews() {
        longitudeView.setText("");
        latitudeView.setText("");
        speedView.setText("");
        timeView.setText("");
        bearingView.setText("");
        accuracyView.setText("");
        altitudeView.setText("");
    }

    private void onDeleteAidingClicked(View view) {
        LocationManager locationManager = (LocationManager)requireActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ConfirmDialogFragment dialog =
                    ConfirmDialogFragment.newInstance(
                            getString(R.string.request_user_enable_gps)
                    );
            dialog.setTargetFragment(this, REQUEST_GPS_SETTINGS);
            dialog.show(requireActivity().getSupportFragmentManager(), "request_user_enable_gps");
            return;
        }
        if (ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // ask for location permission
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_DELETE_AIDING_PERMISSION
            );
        } else {
            showDeleteAidingDialog();
        }
    }

    private void showDeleteAidingDialog() {
        // Aiding data is never deleted while gps runs; the user is told to stop it first.
        if (MainActivity.gpsRunning) {
            String msg = getString(R.string.gps_stop_before_delete_aiding);
            Snackbar.make(satelliteContainer, msg, Snackbar.LENGTH_LONG)
                    .show();
            return;
        }
        Resources res = getResources();
        String[] deleteAidingMode = res.getStringArray(R.array.delete_aiding);
        // The mode is 1-based and indexes the array at mode - 1, e.g. mode 1 shows the first
        // entry. It must stay between 1 and the array length.
        int mode = prefs.getDeleteAidingMode();
        String msg = getString(R.string.delete_aiding_dialog_msg,
                deleteAidingMode[mode - 1].toUpperCase());
        Bundle extras = new Bundle();
        // The mode travels in the dialog arguments and comes back in the result intent, so the
        // confirmed mode is the one that was shown.
        extras.putInt("delete_aiding_mode", mode);
        ConfirmDialogFragment confirmDialog =
                ConfirmDialogFragment.newInstanceWithArgs(msg, extras);
        confirmDialog.setTargetFragment(this, REQUEST_DELETE_AIDING);
        confirmDialog.show(requireActivity().getSupportFragmentManager(), "delete_aiding_dialog");
    }

    private void onDeleteAidingResult(int resultCode, Intent data) {
        // 1: the user confirmed the dialog
        if (resultCode == 1) {
            int mode = data.getExtras().getInt("delete_aiding_mode");
            activity.deleteAidingData(mode);
        }
    }

    private void updateLocationViews() {
        longitudeView.setText(String.valueOf(GpsData.GpsFix.longitude));
        latitudeView.setText(String.valueOf(GpsData.GpsFix.latitude));

        // Calendar months start at 0, hence the + 1 below. Locale.ENGLISH keeps ASCII digits
        // whatever the device locale is.
        calendar.setTimeInMillis(GpsData.GpsFix.time);
        String date = String.format(Locale.ENGLISH, "%d/%02d/%02d %02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));

        timeView.setText(date);

        int unit = prefs.getSpeedUnit();
        // A unit outside 1 to 3 leaves the previous speed text as it was.
        switch (unit) {
            case 1:
                // m/s
                speedView.setText(GpsData.GpsFix.speed + " m/s");
                break;
            case 2:
                // km/h
                speedView.setText((GpsData.GpsFix.speed * 3600f / 1000) + " km/h");
                break;
            case 3:
                // mph; miles/hour
                double mph = GpsData.GpsFix.speed * 3600; // meters per hour
                mph *= 0.000621371192; // miles per hour
                mph *= 10; // save one decimal place
                mph = Math.round(mph);
                mph /= 10; // save 1 d.p

                speedView.setText((mph) + " mi/h");
                break;
        }

        bearingView.setText(String.valueOf(GpsData.GpsFix.bearing));
        // 0 is taken to mean no value and shown blank, so a real accuracy or altitude of exactly 0
        // is also blank.
        if (GpsData.GpsFix.accuracy == 0d) {
            accuracyView.setText("");
        } else {
            accuracyView.setText(String.valueOf(GpsData.GpsFix.accuracy));
        }
        if (GpsData.GpsFix.altitude == 0d) {
            altitudeView.setText("");
        } else {
            altitudeView.setText(String.valueOf(GpsData.GpsFix.altitude));
        }
    }

    /**
     * Called with the result of the dialog asking to enable gps,
     * if the user agreed, the location source settings are opened
     * @param resultCode to check if user has agreed
     * @param data intent carrying the dialog arguments
     */
    private void onGpsSettingsResult(int resultCode, Intent data) {
        // 1: the user confirmed the dialog
        if (resultCode == 1) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Update the gps list recycler view with the new satellite list.
     * DiffUtil is used so that only the differences are pushed to the recycler view
     */
    private void updateSatelliteList() {
        // The new list comes first and the old one second. The diff must be computed before the
        // adapter switches lists, and dispatched after, so the adapter reports the new count.
        satelliteDiffCallback.setLists(GpsData.satellites,
                GpsData.previousSatellites);
        final DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(satelliteDiffCallback);
        satelliteAdapter.setSatellites(GpsData.satellites);
        diffResult.dispatchUpdatesTo(satelliteAdapter);

        // request layout if the number of satellites changes
        if (GpsData.satellites.size() !=
                GpsData.previousSatellites.size()) {
            satelliteList.requestLayout();
        }
    }

    /**
     * Custom adapter for SatelliteView
     */
    private static class SatelliteAdapter extends RecyclerView.Adapter<SatelliteAdapter.SatelliteViewHolder> {

        private ArrayList<GpsData.Satellite> satellites;

        public SatelliteAdapter(ArrayList<GpsData.Satellite> satellites, GpsStatusFragment f) {
            // Keeps the reference, not a copy, so setSatellites must be called if
            // GpsData.satellites is replaced.
            this.satellites = satellites;
        }

        @Override
        public void onBindViewHolder(SatelliteViewHolder holder, int position) {
            holder.prnView.setText(String.valueOf(satellites.get(position).prn));
            holder.snrView.setText(String.valueOf(satellites.get(position).snr));
            holder.azimuthView.setText(String.valueOf(satellites.get(position).azimuth));
            holder.elevationView.setText(String.valueOf(satellites.get(position).elevation));
        }

        @Override
        public SatelliteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.satellite_row, parent,false);
            return new SatelliteViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return satellites.size();
        }

        public void setSatellites(ArrayList<GpsData.Satellite> satellites) {
            this.satellites = satellites;
        }

        public static class SatelliteViewHolder extends RecyclerView.ViewHolder {
            public AppCompatTextView prnView;
            public AppCompatTextView snrView;
            public AppCompatTextView azimuthView;
            public AppCompatTextView elevationView;

            public SatelliteViewHolder(View v) {
                super(v);
                prnView = v.findViewById(R.id.prn);
                snrView = v.findViewById(R.id.snr);
                azimuthView = v.findViewById(R.id.azi);
                elevationView = v.findViewById(R.id.ele);
            }
        }
    }

    private static class SatelliteDiffCallback extends DiffUtil.Callback {

        private ArrayList<GpsData.Satellite> newList;
        private ArrayList<GpsData.Satellite> oldList;

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Matching uses isSameAs, so a change in usedInFix alone does not show up in the diff.
            return oldList.get(oldItemPosition).isSameAs(newList.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return true;
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        /**
         * Order is new list, then old list, the reverse of the position arguments above.
         */
        public void setLists(ArrayList<GpsData.Satellite> newList, ArrayList<GpsData.Satellite> oldList) {
            this.newList = newList;
            this.oldList = oldList;
        }
    }
}
