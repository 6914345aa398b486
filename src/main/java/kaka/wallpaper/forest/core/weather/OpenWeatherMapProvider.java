/*
 * Builds the request URL for a point and reads the service's JSON answer into a WeatherCondition
 * in the shared units. If the coord, main, wind or clouds object is missing, parse logs the error
 * and returns null. A missing number inside those objects becomes NaN through optDouble.
 */
package kaka.wallpaper.forest.core.weather;

import java.util.Locale;

import kaka.wallpaper.android.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads OpenWeatherMap's current weather JSON into a WeatherCondition, in ForecastIO's units.
 */
public class OpenWeatherMapProvider extends WeatherProvider {

    @Override
    public String getUrl(double latitude, double longitude) {
        // With Locale.US, %s prints each double with a dot decimal, for example 59.91.
        return String.format(Locale.US, "https://api.openweathermap.org/data/2.5/weather?lat=%s&lon=%s&units=metric", latitude, longitude);
    }

    @Override
    public WeatherCondition parse(String data) {
        WeatherCondition wc;
        try {
            JSONObject json = new JSONObject(data);
            wc = new WeatherCondition();
            wc.rawData = data;
            JSONObject coord = json.getJSONObject("coord");
            wc.latitude = coord.optDouble("lat");
            wc.longitude = coord.optDouble("lon");
            wc.timestamp = json.optLong("dt");

            JSONObject main = json.getJSONObject("main");
            wc.temperature = main.optDouble("temp");
            wc.pressure = main.optDouble("pressure");
            // Percent to a fraction: 80 becomes 0.8.
            wc.humidity = main.optDouble("humidity") / 100;
            wc.windSpeed = json.getJSONObject("wind").optDouble("speed");
            wc.cloudiness = json.getJSONObject("clouds").optDouble("all") / 100;
            // metres, where ForecastIO gives kilometres
            wc.visibility = json.optDouble("visibility") / 1000;

            // The last hour's rain and snow in mm; both at once is sleet.
            double rain = volume(json.optJSONObject("rain"));
            double snow = volume(json.optJSONObject("snow"));
            // Rain and snow are added, capped at 10 mm, then scaled to 0..1; 2 mm of rain and 1 mm
            // of snow give 0.3.
            wc.precipitation = Math.min(10, rain + snow) / 10;
            // Snow with rain gives 1 (sleet) and snow alone gives 2; without snow the type is 0
            // even if nothing fell.
            wc.precipitationType = snow > 0 ? (rain > 0 ? 1 : 2) : 0;
        } catch (JSONException e) {
            Log.e("OpenWeatherMapProvider", "Failed to parse OpenWeatherMap response", e);
            // A null result tells the caller the answer could not be read, the same as a failed
            // download.
            wc = null;
        }
        return wc;
    }

    private static double volume(JSONObject precipitation) {
        // A missing block or a block without "1h" counts as no precipitation.
        return precipitation != null ? precipitation.optDouble("1h", 0) : 0;
    }
}
