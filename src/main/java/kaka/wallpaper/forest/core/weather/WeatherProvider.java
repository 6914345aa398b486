package kaka.wallpaper.forest.core.weather;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import kaka.wallpaper.android.Log;
import kaka.wallpaper.utils.Http;

/**
 * A weather service: its URL for a point and how its answer becomes a WeatherCondition.
 */
public abstract class WeatherProvider {

    /**
     * Runs on the main thread with the reading, or with null when the request or the parse fails.
     */
    public interface WeatherCallback {
        void onWeather(WeatherCondition wc);
    }

    public abstract String getUrl(double latitude, double longitude);

    public abstract WeatherCondition parse(String data);

    /**
     * Fetches off the main thread and hands the reading, null on failure, to the callback on the
     * main thread.
     */
    public void findAroundPoint(final Location location, final WeatherCallback callback) {
        // Bound to the main looper, so the callback runs there whichever thread called this
        // method.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                WeatherCondition wc = null;
                String url = getUrl(location.getLatitude(), location.getLongitude());
                try {
                    wc = parse(Http.get(url).getContent());
                } catch (IOException e) {
                    Log.e(WeatherProvider.this, "Failed to load " + url, e);
                }
                // Copied into a final local so that the posted Runnable can capture it.
                final WeatherCondition result = wc;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onWeather(result);
                    }
                });
            }
        }.start();
    }
}
