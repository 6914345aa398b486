/*
 * Drives the location settings screen under Robolectric and checks the stored-location line, the
 * error line, and which controls are enabled or shown. The cases are: a screen with no place and
 * no permission; an address lookup whose picked match becomes a manual place; a blank entry; the
 * device button's permission request answered both ways; and an error line that follows network,
 * permission and provider changes. Lookups and fixes complete through the main looper, so tests
 * idle it or wait before asserting.
 */
package kaka.wallpaper.forest.android;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static kaka.wallpaper.forest.TestSupport.locationService;
import static kaka.wallpaper.forest.TestSupport.networkFix;
import static kaka.wallpaper.forest.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import kaka.wallpaper.android.Settings;
import kaka.wallpaper.forest.R;
import kaka.wallpaper.stubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsActivityTest {
    /**
     * Robolectric starts with nothing granted, so a test is denied until it grants this array.
     */
    private static final String[] PERMISSIONS = { ACCESS_COARSE_LOCATION };

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup takes the activity through create, start, resume and visible, so the screen shows its
     * first state.
     */
    private LocationSettingsActivity open() {
        return Robolectric.buildActivity(LocationSettingsActivity.class).setup().get();
    }

    private static String text(LocationSettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNotFoundWithoutPermissionFixOrManualPlace() {
        // With no stored place there is nothing to show, and no permission has been granted.
        LocationManager.setLocation(null);
        LocationSettingsActivity screen = open();
        assertEquals("Location not found.", text(screen, R.id.stored_location));
        assertEquals("Location permission denied.", text(screen, R.id.error_msg));
        // While no device fix is in use, the device button is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.device).getVisibility());
    }

    @Test
    public void lookupListsMatchesAndStoresThePickedOne() throws Exception {
        WebServices.start();
        LocationSettingsActivity screen = open();
        ((EditText) screen.findViewById(R.id.location)).setText("  springfield ");
        // The entry is padded and lower case, yet the lookup must still find matches.
        screen.findViewById(R.id.lookup).performClick();
        // The lookup completes off the main thread; waitFor idles the main looper until its dialog
        // appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView matches = dialog.getListView();
        // Two matches are listed by address, the Illinois one first.
        assertEquals(2, matches.getCount());
        assertEquals("Springfield, IL, USA", matches.getItemAtPosition(0));
        // Picking the second match stores it as a manual place.
        shadowOf(dialog).clickOnItem(1);

        // The stored line shows the address, then latitude and longitude to two decimals with
        // degree signs, then a further line.
        assertTrue(text(screen, R.id.stored_location).startsWith("Springfield, MA, USA\n42.10° -72.59°\n"));
        assertTrue(LocationManager.manualLocation());
        assertEquals("Springfield, MA, USA", LocationManager.getLocationName());
        // The place is also saved as floats under these keys; the 1e-4 tolerance allows for float
        // rounding.
        assertEquals(42.1015f, Settings.get("location-manager-latitude", 0f), 1e-4);
        assertEquals(-72.5898f, Settings.get("location-manager-longitude", 0f), 1e-4);
    }

    @Test
    public void blankEntryStartsNoLookupAndRefreshesTheErrorLine() {
        // Without permission the error line is visible from the start.
        LocationSettingsActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_msg).getVisibility());
        // Permission is granted after the screen opened, so only a refresh can clear the error
        // line.
        shadowOf(app).grantPermissions(PERMISSIONS);
        EditText field = screen.findViewById(R.id.location);
        field.setText(" \t ");
        // GO on a whitespace-only entry starts no lookup but still refreshes the status.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idle();

        // The lookup button is left enabled and no dialog was opened.
        assertTrue(screen.findViewById(R.id.lookup).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The refresh saw the granted permission and hid the error line.
        assertEquals(View.GONE, screen.findViewById(R.id.error_msg).getVisibility());
    }

    @Test
    public void deviceButtonAsksPermissionAndSwitchesFromAPickedPlaceToADeviceFix() throws Exception {
        // The location service outlives each test, so this test sets its provider state
        // explicitly.
        ShadowLocationManager service = locationService();
        service.setProviderEnabled(NETWORK_PROVIDER, true);
        LocationManager.Place oslo = new LocationManager.Place();
        oslo.address = "Oslo, Norway";
        oslo.location = networkFix(59.91, 10.75);
        // A picked place is stored first, so the screen opens on a manual location.
        LocationManager.setLocation(oslo);
        LocationSettingsActivity screen = open();

        screen.findViewById(R.id.device).performClick();
        // The click asks for coarse location only.
        assertEquals(ACCESS_COARSE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // A denial leaves the picked place stored and shown, and the error line reports the
        // denial.
        screen.onRequestPermissionsResult(10, PERMISSIONS, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(LocationManager.manualLocation());
        assertTrue(text(screen, R.id.stored_location).startsWith("Oslo, Norway\n59.91° 10.75°"));
        assertEquals("Location permission denied.", text(screen, R.id.error_msg));

        screen.findViewById(R.id.device).performClick();
        // Permission is granted before the result is delivered, so the screen's own check agrees
        // with the result.
        shadowOf(app).grantPermissions(PERMISSIONS);
        screen.onRequestPermissionsResult(10, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED });
        // Once permission is granted, the screen switches to the device and waits for a fix.
        assertEquals("Fetching location…", text(screen, R.id.stored_location));
        // The network provider reports a fix, which reaches the screen when the main looper idles.
        service.simulateLocation(networkFix(48.85, 2.35));
        shadowOf(Looper.getMainLooper()).idle();

        // The device fix replaces the place, a toast confirms it, the device button hides and the
        // error line goes away.
        assertTrue(text(screen, R.id.stored_location).startsWith("Device's location\n48.85° 2.35°"));
        assertEquals("Location fetched.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.device).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.error_msg).getVisibility());
    }

    @Test
    public void errorLineAndFieldsFollowNetworkPermissionAndProvider() throws Exception {
        // Through the shadow the test can take the network away and give it back.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        // The connected network is kept so that it can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        LocationSettingsActivity screen = open();
        // Both problems are listed one per line, the network first.
        assertEquals("No network connection.\nLocation permission denied.", text(screen, R.id.error_msg));
        // Without a network the address field and the lookup button are disabled.
        assertFalse(screen.findViewById(R.id.location).isEnabled());
        assertFalse(screen.findViewById(R.id.lookup).isEnabled());

        network.setActiveNetworkInfo(online);
        // The screen reacts to connectivity broadcasts, which are delivered when the looper idles.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location permission denied.", text(screen, R.id.error_msg));
        assertTrue(screen.findViewById(R.id.location).isEnabled());
        assertTrue(screen.findViewById(R.id.lookup).isEnabled());

        // With permission granted and the network provider disabled, the provider line replaces
        // the permission line.
        shadowOf(app).grantPermissions(PERMISSIONS);
        locationService().setProviderEnabled(NETWORK_PROVIDER, false);
        network.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Losing the network again puts its line back on top and disables the lookup.
        assertEquals("No network connection.\nNetwork location provider is disabled.", text(screen, R.id.error_msg));
        assertFalse(screen.findViewById(R.id.lookup).isEnabled());
    }
}
