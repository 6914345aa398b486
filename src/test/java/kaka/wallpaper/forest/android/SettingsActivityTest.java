/*
 * Opens the settings screen and checks that it offers the provider, API key, update interval and
 * toast settings. Turning each manual weather switch on and choosing a value must change Weather
 * at once. Clicking the first list row must start LocationSettingsActivity.
 */
package kaka.wallpaper.forest.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kaka.wallpaper.android.App;
import kaka.wallpaper.forest.R;
import kaka.wallpaper.forest.core.Weather;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void weatherFollowsTheSettingsAndTheLocationEntryOpensTheLocationScreen() {
        Weather weather = Weather.INSTANCE;
        SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
        // Each row pairs a manual switch with the list that holds its value.
        int[][] settings = {
            { R.string.pk_wind_manual, R.string.pk_wind_strength },
            { R.string.pk_rain_manual, R.string.pk_rain_downpour },
            { R.string.pk_snow_manual, R.string.pk_snowfall },
            { R.string.pk_clouds_manual, R.string.pk_cloudiness },
        };
        // These settings only need to be present on the screen.
        int[] others = { R.string.pk_weather_provider, R.string.pk_forecastio_api_key, R.string.pk_weather_update_interval, R.string.pk_disable_toasts };
        for (int key : others) {
            assertNotNull(screen.findPreference(App.string(key)));
        }
        for (int[] setting : settings) {
            ((CheckBoxPreference) screen.findPreference(App.string(setting[0]))).setChecked(true);
            ListPreference value = (ListPreference) screen.findPreference(App.string(setting[1]));
            // Chooses the fourth entry of each value list; the readings below follow from that
            // choice.
            value.setValue(value.getEntryValues()[3].toString());
        }
        // The fourth wind value gives 22.5 m/s, and the fourth rain, snow and cloud values each
        // give 0.75.
        assertEquals(22.5, weather.getWindSpeed(), 1e-6);
        assertEquals(0.75, weather.getRainDownpour(), 1e-6);
        assertEquals(0.75, weather.getSnowfall(), 1e-6);
        assertEquals(0.75, weather.getCloudiness(), 1e-6);

        ListView list = screen.getListView();
        // Row 0 is the entry that leads to the location screen.
        list.performItemClick(null, 0, 0);
        assertEquals(LocationSettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
