/*
 * Builds the request URL for the Forecast weather API from the API key and coordinates, then turns
 * the JSON reply into a WeatherCondition. Precipitation intensity is scaled to 0..1, and the type
 * string becomes the numeric code that Weather branches on.
 */
package kaka.wallpaper.forest.core.weather;

import java.util.Locale;

import kaka.wallpaper.android.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastIOProvider extends WeatherProvider {
    private String apiKey;

    public ForecastIOProvider(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public String getUrl(double latitude, double longitude) {
        // https://api.forecast.io/forecast/APIKEY/LATITUDE,LONGITUDE
        return String.format(Locale.US, "https://api.forecast.io/forecast/%s/%s,%s?units=si&exclude=hourly,daily,flags", apiKey, latitude, longitude);
    }

    @Override
    public WeatherCondition parse(String data) {
        WeatherCondition wc;
        try {
            JSONObject json = new JSONObject(data);
            wc = new WeatherCondition();
            wc.rawData = data;
            wc.latitude = json.optDouble("latitude");
            wc.longitude = json.optDouble("longitude");

            // A reply without a currently object throws JSONException, so parse returns null.
            json = json.getJSONObject("currently");

            wc.timestamp = json.optInt("time");
            wc.temperature = json.optDouble("temperature");
            wc.pressure = json.optDouble("pressure");
            wc.humidity = json.optDouble("humidity");
            wc.windSpeed = json.optDouble("windSpeed");
            wc.cloudiness = json.optDouble("cloudCover");
            wc.visibility = json.optDouble("visibility");
            // Caps intensity at 10, then divides by 10: 4 becomes 0.4, and 25 becomes 1.0.
            wc.precipitation = Math.min(10, json.optDouble("precipIntensity")) / 10;

            // If precipType is missing or unknown, no branch matches and precipitationType keeps
            // the value WeatherCondition gave it.
            String ptype = json.optString("precipType", "");

            if ("rain".equals(ptype)) {
                wc.precipitationType = 0;
            } else if ("sleet".equals(ptype)) {
                wc.precipitationType = 1;
            } else if ("snow".equals(ptype)) {
                wc.precipitationType = 2;
            } else if ("hail".equals(ptype)) {
                wc.precipitationType = 3;
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and returns null instead of a partly filled condition.
            Log.e("ForecastIOProvider", "Failed to parse ForecastIO response", e);
            wc = null;
        }
        return wc;
    }
}
