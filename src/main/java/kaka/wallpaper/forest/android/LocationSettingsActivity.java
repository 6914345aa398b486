/*
 * Settings screen where the user sees the stored location, searches an address and picks a match,
 * or switches back to the device location. Address lookups run on a background thread, and their
 * results are posted to the UI thread through the Handler made in onCreate. They are then offered
 * in a dialog whose choice is saved through LocationManager.setLocation. A connectivity receiver
 * lives from onResume to onPause and re-enables the search controls as the network comes and goes.
 * isActive, true between onStart and onStop, keeps the result dialog from opening after the screen
 * is stopped.
 */
package kaka.wallpaper.forest.android;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import kaka.wallpaper.android.App;
import kaka.wallpaper.android.Log;
import kaka.wallpaper.forest.R;

public class LocationSettingsActivity extends Activity {

    /**
     * Request code matched in onRequestPermissionsResult for the coarse location permission
     * prompt.
     */
    private static final int REQUEST_CODE_LOCATION = 10;

    private Handler handler;
    private EditText locationField;
    private Button lookupButton;
    private TextView storedLocation;
    private TextView errorMsg;
    private Button deviceButton;
    private BroadcastReceiver stateChangeReceiver;
    private boolean isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_settings);

        handler = new Handler();
        locationField = findViewById(R.id.location);
        lookupButton = findViewById(R.id.lookup);
        storedLocation = findViewById(R.id.stored_location);
        errorMsg = findViewById(R.id.error_msg);
        deviceButton = findViewById(R.id.device);

        // The device button is hidden only when device location is already in use and permitted;
        // without permission it stays visible so the user can tap it to grant access.
        deviceButton.setVisibility(App.hasPermission(ACCESS_COARSE_LOCATION) && !LocationManager.manualLocation() ? View.INVISIBLE : View.VISIBLE);
        // May call back at once when the cache is fresh or manual; the callback reads the stored
        // name and location again instead of using its argument.
        LocationManager.getLocation(new LocationManager.OnLocation() {
            @Override
            public void onLocation(Location location) {
                setLocationText(LocationManager.getLocationName(), LocationManager.getCachedLocation());
                deviceButton.setVisibility(App.hasPermission(ACCESS_COARSE_LOCATION) && !LocationManager.manualLocation() ? View.INVISIBLE : View.VISIBLE);
                updateErrorMsg();
            }
        });

        locationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Toggles the soft keyboard, open while the user types, so it closes before
                    // the search.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    onLookupLocation(lookupButton);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setConnectivity(App.networkAvailable());

        // update UI depending on network availability
        stateChangeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                setConnectivity(App.networkAvailable());
            }
        };
        registerReceiver(stateChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(stateChangeReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setConnectivity(boolean enabled) {
        locationField.setEnabled(enabled);
        lookupButton.setEnabled(enabled);
        updateErrorMsg();
    }

    private void updateErrorMsg() {
        String error = "";
        if (!App.networkAvailable()) {
            error += App.string(R.string.network_unavailable);
        }

        if (!App.hasPermission(ACCESS_COARSE_LOCATION)) {
            error += "\n" + App.string(R.string.location_permission_denied);
        } else if (!LocationManager.isProviderEnabled()) {
            error += "\n" + App.string(R.string.location_provider_disabled);
        }

        // Messages are joined with leading newlines; trim drops the one left when the network part
        // is empty, e.g. network up and permission missing gives just the permission text.
        // Provider state is only checked when permission is granted.
        error = error.trim();
        errorMsg.setText(error);
        // An empty message hides the view entirely so it takes no space.
        errorMsg.setVisibility(error.equals("") ? View.GONE : View.VISIBLE);
    }

    private void setLocationText(String where, Location location) {
        if (location != null) {
            String lastUpdated = Utils.dateToString(new Date(location.getTime()));
            // Coordinates show with two decimals, e.g. 59.9139 and 10.7522 become 59.91° 10.75°,
            // followed by when the fix was taken.
            storedLocation.setText(String.format("%s\n%.2f° %.2f°\n%s",
                    where,
                    location.getLatitude(),
                    location.getLongitude(),
                    lastUpdated));
        } else {
            storedLocation.setText(R.string.location_not_found);
        }
    }

    public void onLookupLocation(View v) {
        // Whitespace is trimmed and collapsed, so '  Oslo   Norway ' becomes 'Oslo Norway'; blank
        // input only refreshes the error text.
        final String address = locationField.getText().toString().trim().replaceAll("\\s+", " ");
        if (address.equals("")) {
            updateErrorMsg();
        } else {
            // Disabled while the lookup runs and re-enabled when the results are posted back.
            lookupButton.setEnabled(false);
            // The geocoding request does network I/O, so it runs off the UI thread.
            new Thread() {
                @Override
                public void run() {
                    final ArrayList<LocationManager.Place> places = LocationManager.lookupLocation(address);
                    for (LocationManager.Place p : places) {
                        Log.i(LocationSettingsActivity.this, p.getAddress());
                    }
                    // Runs back on the UI thread, since the Handler was created in onCreate.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            lookupButton.setEnabled(true);
                            String[] array = new String[places.size()];
                            int max = array.length;
                            for (int i = 0; i < max; i++) {
                                array[i] = places.get(i).getAddress();
                            }
                            // Skipped when the screen has stopped; the button is still re-enabled
                            // above.
                            if (isActive) {
                                new AlertDialog.Builder(LocationSettingsActivity.this).setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LocationManager.Place place = places.get(which);
                                        // Saves the choice as the manual location and shows the
                                        // device button so the user can switch back.
                                        LocationManager.setLocation(place);
                                        setLocationText(place.getAddress(), place.getLocation());
                                        deviceButton.setVisibility(View.VISIBLE);
                                    }
                                }).show();
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Without permission this only asks for it; the switch then happens in
     * onRequestPermissionsResult if it is granted.
     */
    public void onUseDeviceLocation(View v) {
        if (!App.hasPermission(ACCESS_COARSE_LOCATION)) {
            App.requestPermission(this, REQUEST_CODE_LOCATION, ACCESS_COARSE_LOCATION);
        } else {
            useDeviceLocation();
        }
    }

    private void useDeviceLocation() {
        // Clearing the manual flag and the held fix makes the following getLocation stale, so it
        // queues and starts a network fetch; the fetching text shows until the callback runs.
        LocationManager.setLocation(null);
        deviceButton.setVisibility(View.INVISIBLE);
        storedLocation.setText(App.string(R.string.location_fetching));
        LocationManager.getLocation(new LocationManager.OnLocation() {
            @Override
            public void onLocation(Location location) {
                setLocationText(LocationManager.getLocationName(), LocationManager.getCachedLocation());
                deviceButton.setVisibility(LocationManager.manualLocation() ? View.VISIBLE : View.INVISIBLE);
                // The toast appears only when a fix arrived; the text and button are refreshed
                // either way.
                if (location != null) App.toast(R.string.location_fetched);
                updateErrorMsg();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                // Granted only when exactly one result came back and it is a grant; a denial still
                // refreshes the error text below.
                boolean granted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    useDeviceLocation();
                }
                updateErrorMsg();
                break;
            default:
                break;
        }
    }

}
