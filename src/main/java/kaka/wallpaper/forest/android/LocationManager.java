/*
 * Keeps one process-wide location for the wallpaper, either a place the user picked (saved in
 * Settings) or a fix from the network location provider, and geocodes typed addresses into
 * candidate places. Callers ask through getLocation: a fresh or manual location is handed back at
 * once. Otherwise the callback joins a shared pending list and one network request starts. The
 * listener, the error path and the no-network path all end in callCallbacks, which flushes that
 * list and clears isUpdating so the next stale request can start a new fetch.
 */
package kaka.wallpaper.forest.android;

import android.Manifest;
import android.app.Service;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import kaka.wallpaper.android.App;
import kaka.wallpaper.android.Log;
import kaka.wallpaper.android.Settings;
import kaka.wallpaper.utils.Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager {

    public static interface OnLocation {
        void onLocation(Location location);
    }

    /**
     * Callbacks waiting for the fetch in progress; each is called once and then dropped.
     */
    private static ArrayList<OnLocation> callbacks = new ArrayList<OnLocation>();
    /**
     * True from the start of a fetch until callCallbacks runs; keeps getLocation from starting a
     * second request while one is pending.
     */
    private static boolean isUpdating = false;
    /**
     * Last known fix or the manual place; null means nothing is held, so getCachedLocation must
     * rebuild it from Settings or query the provider.
     */
    private static Location location;
    private static android.location.LocationManager manager;
    private static LocationListener listener;

    static {
        manager = (android.location.LocationManager) App.context().getSystemService(Service.LOCATION_SERVICE);
        listener = new LocationListener() {
            public void onLocationChanged(Location loc) {
                Log.i("LocationManager", "onLocationChanged()");
                location = loc;
                try {
                    // Only the first fix is wanted, so updates stop here; a SecurityException from
                    // removal is ignored so the callbacks still run.
                    manager.removeUpdates(this);
                } catch (SecurityException se) {
                }
                callCallbacks(loc);
            }

            public void onProviderDisabled(String provider) {
                android.util.Log.d("LocationManager", "onProviderDisabled: " + provider);
                // A disabled provider will deliver no fix, so waiting callers get null rather than
                // waiting on.
                callCallbacks(null);
            }

            public void onProviderEnabled(String provider) {
                android.util.Log.d("LocationManager", "onProviderEnabled: " + provider);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                android.util.Log.d("LocationManager", "onStatusChanged: " + provider);
            }
        };
    }

    /**
     * Delivers the same location, possibly null, to every waiting callback, then empties the list
     * and ends the update so a later stale request can fetch again.
     */
    private static void callCallbacks(Location loc) {
        for (OnLocation cb : callbacks) {
            cb.onLocation(loc);
        }
        callbacks.clear();
        isUpdating = false;
    }

    public static void updateLocation() {
        updateLocation(true);
    }

    /**
     * With checkTime false the freshness test is skipped; getLocation uses that after already
     * finding the cache stale. With no network or no coarse permission, waiting callers get null
     * straight away.
     */
    private static void updateLocation(boolean checkTime) {
        Log.i("LocationManager", "updateLocation()");
        if (!checkTime || needsUpdate(getCachedLocation())) {
            isUpdating = true;
            try {
                if (App.networkAvailable() && App.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Log.d("LocationManager", "requesting updates...");
                    // Zero minimum time and distance ask for the first available fix; the listener
                    // stops updates after it arrives.
                    manager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                } else {
                    callCallbacks(null);
                }
            } catch (IllegalArgumentException|SecurityException e) {
                Log.e("LocationManager", "Error requesting location updates", e);
                // On a failed request the fallback is latitude 0, longitude 0 stamped now, which
                // also counts as fresh for the next 30 minutes.
                location = new Location("default");
                location.setLatitude(0.0);
                location.setLongitude(0.0);
                location.setTime(System.currentTimeMillis());
                callCallbacks(location);
            }
        }
    }

    public static void getLocation(OnLocation callback) {
        Log.d("LocationManager", "getLocation (callback)");
        Location l = getCachedLocation();
        // Manual locations never need an update, so they are always returned here without a fetch.
        if (!needsUpdate(l)) {
            callback.onLocation(l);
        } else {
            callbacks.add(callback);
            if (!isUpdating) {
                updateLocation(false);
            }
        }
    }

    public static Location getCachedLocation() {
        if (location != null) {
            return location;
        } else if (manualLocation()) {
            // Built from saved settings, with the time the place was picked; needsUpdate ignores
            // age for manual locations.
            location = new Location("default");
            location.setLatitude(Settings.get("location-manager-latitude", 0.0f));
            location.setLongitude(Settings.get("location-manager-longitude", 0.0f));
            location.setTime(Long.parseLong(Settings.get("location-manager-time", "0")));
            return location;
        } else {
            // Device mode with nothing held: registers the listener and returns the provider's
            // last known fix, which may be null and is not stored; a fix arriving later is stored
            // by the listener.
            if (App.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                try {
                    manager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                    return manager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                } catch (SecurityException se) {
                }
            }
        }
        return location;
    }

    private static boolean needsUpdate(Location l) {
        // 30 minutes in milliseconds, 1,800,000; a fix taken 31 minutes ago is 1,860,000 ms old
        // and so is stale. Manual locations never expire.
        long cachetime = 1000 * 60 * 30;
        return !manualLocation() && (l == null || System.currentTimeMillis() - l.getTime() > cachetime);
    }

    public static class Place {
        String address;
        Location location;

        public String getAddress() {
            return address;
        }

        public Location getLocation() {
            return location;
        }
    }

    /**
     * Null switches back to the device location and drops the fix held in memory, so the next
     * getLocation fetches a device fix; the old manual fields stay saved but are ignored while the
     * flag is false.
     */
    public static void setLocation(Place place) {
        Settings.set("location-manager-manual", place != null);
        location = null;
        if (place != null) {
            Settings.set("location-manager-address", place.getAddress());
            // Coordinates are saved as floats, losing precision past about seven significant
            // digits, so the in-memory fix set below keeps the full doubles until it is dropped.
            Settings.set("location-manager-latitude", (float) place.getLocation().getLatitude());
            Settings.set("location-manager-longitude", (float) place.getLocation().getLongitude());
            // Time is saved as a string because getCachedLocation reads it back with
            // Long.parseLong.
            Settings.set("location-manager-time", String.valueOf(place.getLocation().getTime()));
            location = place.getLocation();
        }
    }

    public static String getLocationName() {
        return manualLocation() ? Settings.get("location-manager-address", "Device's location") : "Device's location";
    }

    public static boolean manualLocation() {
        return Settings.get("location-manager-manual", false);
    }

    public static boolean isProviderEnabled() {
        try {
            return manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return false;
        }
    }

    public static ArrayList<Place> lookupLocation(String address) {
        String line = null;
        // Percent-encoded so spaces and symbols in the address survive in the query string.
        address = Uri.encode(address);
        String url = "https://maps.google.com/maps/api/geocode/json?address=" + address + "&sensor=false";
        try {
            Http.Response resp = Http.post(url);
            line = resp.getContent();
            Log.d("LocationManager", url + " ->\n" + line);
        } catch (IOException e) {
            Log.e("RequestTask", "Failed to load " + url, e);
        }
        // A failed request yields an empty list, the same as a search with no matches.
        if (line == null) {
            return new ArrayList<Place>();
        }

        JSONObject json;
        try {
            json = new JSONObject(line);
            return parseResults(json);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("LocationManager", "Error parsing json", e);
            return new ArrayList<Place>();
        }
    }

    private static ArrayList<Place> parseResults(JSONObject json) throws JSONException {
        ArrayList<Place> places = new ArrayList<Place>();
        // Any status other than OK, including a body with no status, gives an empty list; results
        // without coordinates are skipped.
        if (json.optString("status", "").equals("OK")) {
            JSONArray results = json.optJSONArray("results");
            if (results != null) {
                int max = results.length();
                for (int i = 0; i < max; ++i) {
                    // A non-object entry throws JSONException, which lookupLocation turns into an
                    // empty list for the whole lookup.
                    JSONObject result = results.getJSONObject(i);
                    Place place = parseResult(result);
                    if (place != null) {
                        places.add(place);
                    }
                }
            }
        }
        return places;
    }

    private static Place parseResult(JSONObject json) throws JSONException {
        Place place = new Place();
        try {
            place.address = json.optString("formatted_address", "");
        } catch (Exception e) {
            // no address!
        }

        // A result counts only if it has geometry.location; a missing lat or lng becomes NaN under
        // optDouble, and the fix is stamped with the current time, which setLocation later saves.
        JSONObject geometry = json.optJSONObject("geometry");
        if (geometry != null) {
            JSONObject location = geometry.optJSONObject("location");
            if (location != null) {
                place.location = new Location("default");
                place.location.setLatitude(location.optDouble("lat"));
                place.location.setLongitude(location.optDouble("lng"));
                place.location.setTime(System.currentTimeMillis());
                return place;
            }
        }
        return null;
    }
}
