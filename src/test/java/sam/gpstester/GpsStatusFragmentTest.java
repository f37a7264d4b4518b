/*
 * Tests of the status page through the real activity. They cover the order of checks behind the
 * start and delete-aiding buttons (provider enabled, then permission, then action), stopping, the
 * satellite list with its SNR-0 filter, and how each fix field and speed unit is shown. Dialogs
 * and permission answers are driven by hand through Robolectric shadows. RecordingLocationManager
 * replaces the location shadow where extra commands must be seen.
 */
package sam.gpstester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpsStatusFragmentTest extends AppTest {

    /**
     * The latest dialog must be an androidx AlertDialog, or the cast fails.
     */
    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * The answer is delivered the way the system would: the request's own code and permissions go
     * to onRequestPermissionsResult. The shadow application grants the permission only for a
     * GRANTED result, so a denial leaves it denied.
     */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{result});
        idle();
    }

    /**
     * Values are stored as strings, as ListPreference keeps them, so 2 becomes "2".
     */
    private void setPreference(String key, Object value) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(key, String.valueOf(value)).commit();
    }

    @Test
    public void startAsksToEnableGpsThenForPermissionThenListens() {
        // With the provider off, the first tap must open the enable-gps dialog instead of
        // starting.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.gps_start);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.gps_start);
        // gpsRunning stays false until the permission is answered, so starting waits for the
        // result.
        assertFalse(MainActivity.gpsRunning);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(MainActivity.gpsRunning);
        // Exactly one listener shows the start registered once.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        sendStatus(new float[]{5, 30, 90, 45, 1});
        // Numbers are shown as floats, so SNR 30 reads "30.0".
        assertEquals(List.of("5 30.0 90.0 45.0"), rows());
        // a second tap while running neither restarts gps nor clears the fix
        sendLocation(10, 0);
        click(R.id.gps_start);
        assertEquals("139.5", text(R.id.longitude_value));
    }

    @Test
    public void declinedDialogAndDeniedPermissionStartNothing() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.gps_start);
        // Both the negative button and a cancel must leave the settings screen unopened, as the
        // null below shows.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.gps_start);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.gps_start);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertFalse(MainActivity.gpsRunning);
    }

    @Test
    public void stopEndsListeningAndUpdates() {
        click(R.id.gps_start);
        click(R.id.gps_stop);
        assertFalse(MainActivity.gpsRunning);
        // No listener for any provider is left after stopping.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        sendLocation(1, 0);
        // A location sent after stopping never reaches the page, so longitude stays empty.
        assertEquals("", text(R.id.longitude_value));
    }

    @Test
    public void satelliteListFollowsEachStatusAndTheSnrZeroFilter() {
        click(R.id.gps_start);
        // With the filter off, svid 7 with SNR 0 is still listed.
        sendStatus(new float[]{3, 40, 120, 60, 1}, new float[]{7, 0, 200, 10, 0},
                new float[]{12, 25.5f, 300, 30, 0});
        assertEquals(List.of("3 40.0 120.0 60.0", "7 0.0 200.0 10.0", "12 25.5 300.0 30.0"), rows());

        // The filter is a boolean preference, so it is written directly rather than through
        // setPreference. Svid 3's SNR changes from 40 to 41 below to prove that a new list was
        // shown.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("filter_snr_0_key", true).commit();
        sendStatus(new float[]{3, 41, 120, 60, 1}, new float[]{7, 0, 200, 10, 0},
                new float[]{12, 25.5f, 300, 30, 0});
        assertEquals(List.of("3 41.0 120.0 60.0", "12 25.5 300.0 30.0"), rows());
    }

    @Test
    public void locationFixShowsEachFieldAndSpeedInTheChosenUnit() {
        click(R.id.gps_start);
        sendLocation(10, 0);
        assertEquals("139.5", text(R.id.longitude_value));
        assertEquals("35.25", text(R.id.latitude_value));
        // The time is formatted in the default time zone, so the expected text is built the same
        // way and not fixed.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(1700000000000L),
                text(R.id.time_value));
        assertEquals("10.0 m/s", text(R.id.speed_value));
        assertEquals("90.0", text(R.id.bearing_value));
        assertEquals("4.0", text(R.id.accuracy_value));
        // The test expects altitude 0 to show as empty, while 12.5 shows below.
        assertEquals("", text(R.id.altitude_value));

        // Unit 2 is km/h: 10 m/s × 3.6 = 36.0.
        setPreference("speed_unit_key", 2);
        sendLocation(10, 12.5);
        assertEquals("36.0 km/h", text(R.id.speed_value));
        assertEquals("12.5", text(R.id.altitude_value));
        setPreference("speed_unit_key", 3);
        sendLocation(10, 12.5);
        // Unit 3 is mi/h: 10 m/s × 3600 / 1609.344 ≈ 22.37, shown as 22.4.
        assertEquals("22.4 mi/h", text(R.id.speed_value));
    }

    /** records the extra commands that the app sends */
    @Implements(LocationManager.class)
    public static class RecordingLocationManager extends ShadowLocationManager {
        /**
         * The list is static because Robolectric creates the shadow itself, so each test that uses
         * it must clear it first.
         */
        static final List<String> commands = new ArrayList<>();

        @Implementation
        protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
            // Each entry records the provider, the command, the extra keys and the "almanac" flag,
            // for example "gps delete_aiding_data [almanac] true". Returning true makes
            // MainActivity log true.
            commands.add(provider + " " + command + " " + new ArrayList<>(extras.keySet()) + " " + extras.getBoolean("almanac"));
            return true;
        }
    }

    private static String dialogMessage() {
        // android.R.id.message is the TextView holding an AlertDialog's message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void deleteAidingAsksToEnableGpsAndForPermissionFirst() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.delete_aiding);
        // With the provider off, delete aiding asks to enable gps first, just as start does.
        assertEquals(activity.getString(R.string.request_user_enable_gps), dialogMessage());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.delete_aiding);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Once permission is granted, the confirmation follows at once, naming the default mode 1.
        assertEquals("Delete ALL aiding data?", dialogMessage());
    }

    @Test
    @Config(shadows = RecordingLocationManager.class)
    public void deleteAidingSendsTheChosenModeOnceGpsIsStoppedAndTheUserConfirms() {
        RecordingLocationManager.commands.clear();
        click(R.id.gps_start);
        click(R.id.delete_aiding);
        // While gps runs, only a snackbar appears and no dialog.
        assertEquals(activity.getString(R.string.gps_stop_before_delete_aiding),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        click(R.id.gps_stop);
        click(R.id.delete_aiding);
        assertEquals("Delete ALL aiding data?", dialogMessage());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.delete_aiding);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // Declining and cancelling must send no command at all.
        assertEquals(List.of(), RecordingLocationManager.commands);

        // Mode 3 selects the almanac entry, which becomes the single extra key set to true.
        setPreference("delete_aiding_key", 3);
        click(R.id.delete_aiding);
        assertEquals("Delete ALMANAC aiding data?", dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("gps delete_aiding_data [almanac] true"), RecordingLocationManager.commands);
        // get(0) means this is the first log under the MainActivity tag in this test.
        assertEquals("delete aiding data almanac: true", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
    }
}
