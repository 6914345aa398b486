/*
 * Checks Weather against both providers and against the manual settings. A test stores a place or
 * supplies a device fix, forces an update and waits for the provider's reading before comparing
 * wind, rain, snow and clouds. Other tests check that a failed update shows a toast unless toasts
 * are disabled and keeps the last reading, how precipitation is split by type, and that manual
 * settings take effect as soon as they are stored.
 */
package kaka.wallpaper.forest.core;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static kaka.wallpaper.forest.TestSupport.locationService;
import static kaka.wallpaper.forest.TestSupport.networkFix;
import static kaka.wallpaper.forest.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kaka.wallpaper.android.App;
import kaka.wallpaper.android.Settings;
import kaka.wallpaper.forest.R;
import kaka.wallpaper.forest.android.LocationManager;
import kaka.wallpaper.forest.core.weather.WeatherCondition;
import kaka.wallpaper.stubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Weather is one instance shared by every test, so readings from earlier tests may remain in
     * it.
     */
    private final Weather weather = Weather.INSTANCE;

    @Before
    public void setUp() throws Exception {
        WebServices.start();
        // A process has one Weather and one preferences file; under Robolectric each test has
        // preferences of its own, so Weather must listen to this test's too.
        Settings.addOnPreferenceChangeListener(weather);
    }

    private static void set(int key, String value) {
        Settings.set(App.string(key), value);
    }

    private static void storePlace(String address) {
        LocationManager.setLocation(LocationManager.lookupLocation(address).get(0));
    }

    /** Updates now, then waits for the provider's reading; a device fix, if given, is supplied. */
    private void update(Location fix) throws Exception {
        // A change from this date shows that a new reading has arrived.
        long before = weather.getProviderDate().getTime();
        weather.update(true);
        if (fix != null) {
            // The fix is supplied after the update has started.
            locationService().simulateLocation(fix);
        }
        waitFor(() -> weather.getProviderDate().getTime() != before);
    }

    private void assertWeather(double wind, double rain, double snow, double clouds) {
        assertEquals(wind, weather.getWindSpeed(), 1e-9);
        assertEquals(rain, weather.getRainDownpour(), 1e-9);
        assertEquals(snow, weather.getSnowfall(), 1e-9);
        assertEquals(clouds, weather.getCloudiness(), 1e-9);
    }

    @Test
    public void openWeatherMapReadsTheStationNearestEachStoredPlace() throws Exception {
        set(R.string.pk_weather_provider, "openweathermap");
        storePlace("Oslo");
        update(null);
        assertWeather(4.2, 0.25, 0, 0.9);

        storePlace("Stockholm");
        update(null);
        // A new stored place gives a new reading, with snow and no rain this time.
        assertWeather(2.4, 0, 0.12, 0.6);
    }

    @Test
    public void forecastIOReadsTheStationNearestADeviceFixAndAStoredPlace() throws Exception {
        set(R.string.pk_forecastio_api_key, "key");
        set(R.string.pk_weather_provider, "forecastio");
        // With no stored place, the device fix is used; that needs coarse permission and an
        // enabled network provider.
        LocationManager.setLocation(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        locationService().setProviderEnabled(NETWORK_PROVIDER, true);
        update(networkFix(60.39, 5.32));
        assertWeather(11.5, 0.3, 0.3, 1.0);
        // The provider's latitude equals the fix's, which shows the fix was used.
        assertEquals(60.39, weather.getProviderLatitude(), 1e-9);

        storePlace("Springfield, IL");
        update(null);
        assertWeather(7.1, 0, 0, 0.4);
    }

    @Test
    public void failedUpdateToastsUnlessDisabledAndKeepsTheLastReading() throws Exception {
        set(R.string.pk_weather_provider, "openweathermap");
        storePlace("Oslo");
        update(null);

        set(R.string.pk_weather_provider, "forecastio");
        // The update with the other provider fails here, which the toast confirms.
        weather.update(true);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Couldn't update weather. Check your settings.", ShadowToast.getTextOfLatestToast());
        // The failed update leaves the previous reading in place.
        assertWeather(4.2, 0.25, 0, 0.9);

        ShadowToast.reset();
        Settings.set(App.string(R.string.pk_disable_toasts), true);
        // A null reading is the failure case, and with toasts disabled it shows nothing.
        weather.onWeather(null);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void precipitationIsSharedByTypeAndManualSettingsRecomputeAtOnce() {
        WeatherCondition wc = new WeatherCondition();
        wc.windSpeed = 3;
        wc.cloudiness = 0.5;
        wc.precipitation = 0.8;
        // Sleet splits the 0.8 evenly: 0.4 rain and 0.4 snow.
        wc.precipitationType = 1;
        weather.onWeather(wc);
        assertWeather(3, 0.4, 0.4, 0.5);
        wc.precipitationType = 2;
        weather.onWeather(wc);
        // Snow puts all of it into snowfall.
        assertWeather(3, 0, 0.8, 0.5);
        wc.precipitationType = 3;
        weather.onWeather(wc);
        // Hail counts as neither rain nor snow.
        assertWeather(3, 0, 0, 0.5);

        Settings.set(App.string(R.string.pk_wind_manual), true);
        // Manual wind with no stored strength uses the default, which gives 7.5 m/s; the change
        // applies without a new update.
        assertWeather(7.5, 0, 0, 0.5);
        set(R.string.pk_wind_strength, "0.5");
        Settings.set(App.string(R.string.pk_rain_manual), true);
        set(R.string.pk_rain_downpour, "0.75");
        Settings.set(App.string(R.string.pk_snow_manual), true);
        set(R.string.pk_snowfall, "0.25");
        Settings.set(App.string(R.string.pk_clouds_manual), true);
        // A strength of "0.5" gives 15 m/s, twice the default's 7.5; manual clouds with no stored
        // value give 0.25.
        assertWeather(15, 0.75, 0.25, 0.25);
        set(R.string.pk_cloudiness, "100");
        // Cloudiness is stored as a percentage: "100" gives 1.0.
        assertWeather(15, 0.75, 0.25, 1.0);
    }
}
