/*
 * Holds the current wind, rain, snow and cloudiness for the wallpaper as one shared instance. Each
 * category comes from a manual setting, from the last provider result, or from a default resource.
 * update may fetch a location and ask the provider for weather with this object as callback.
 * onWeather stores a successful result and its time, then recomputes the values. Preference
 * changes either recompute the values or rebuild the provider.
 */
package kaka.wallpaper.forest.core;

import android.content.SharedPreferences;
import android.location.Location;

import java.util.Date;

import kaka.wallpaper.android.App;
import kaka.wallpaper.android.Log;
import kaka.wallpaper.android.Settings;
import kaka.wallpaper.forest.R;
import kaka.wallpaper.forest.android.LocationManager;
import kaka.wallpaper.forest.core.weather.ForecastIOProvider;
import kaka.wallpaper.forest.core.weather.OpenWeatherMapProvider;
import kaka.wallpaper.forest.core.weather.WeatherCondition;
import kaka.wallpaper.forest.core.weather.WeatherProvider;

public class Weather implements SharedPreferences.OnSharedPreferenceChangeListener, WeatherProvider.WeatherCallback {
    /**
     * Created eagerly; the constructor registers for preference changes and picks a provider.
     */
    public static final Weather INSTANCE = new Weather();

    // api data
    private WeatherProvider provider;
    /**
     * Last location fix; while null, timeToUpdate always reports an update as due.
     */
    private Location location;
    /**
     * Milliseconds of the last successful weather result; stays 0 until one arrives.
     */
    private long lastUpdate;

    // manual & api
    private double windSpeed;
    private double rain;
    private double snowfall;
    private double cloudiness;

    // api only
    private WeatherCondition weather;

    private Weather() {
        Settings.addOnPreferenceChangeListener(this);
        getProvider();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Changing a manual weather key only recomputes values, with no network call; changing
        // provider or API key rebuilds the provider.
        if (Settings.keyAnyOf(key,
                R.string.pk_wind_manual,
                R.string.pk_wind_strength,
                R.string.pk_rain_manual,
                R.string.pk_rain_downpour,
                R.string.pk_snow_manual,
                R.string.pk_snowfall,
                R.string.pk_clouds_manual,
                R.string.pk_cloudiness)) {
            updateWeather();
        } else if (Settings.keyAnyOf(key,
                R.string.pk_weather_provider,
                R.string.pk_forecastio_api_key)) {
            getProvider();
        }
    }

    private void getProvider() {
        String prov = Settings.getString(R.string.pk_weather_provider, R.string.default_weather_provider);
        // Any provider setting other than the Forecast one falls back to OpenWeatherMap.
        if (prov.equals(App.string(R.string.weather_provider_forecastio))) {
            String apiKey = Settings.get(App.string(R.string.pk_forecastio_api_key), "");
            provider = new ForecastIOProvider(apiKey);
        } else {
            provider = new OpenWeatherMapProvider();
        }
    }

    @Override
    public void onWeather(WeatherCondition wc) {
        // A null result means the fetch failed: the previous weather and lastUpdate stay, and a
        // toast shows unless disabled.
        if (wc != null) {
            weather = wc;
            // The time is stamped only on success, so after a failure the interval is still
            // exceeded and the next update tries again.
            lastUpdate = System.currentTimeMillis();
            updateWeather();
        } else if (!Settings.getBoolean(R.string.pk_disable_toasts, R.bool.default_disable_toasts)) {
            App.toast("Couldn't update weather. Check your settings.");
        }
    }

    public void update() {
        update(false);
    }

    public void update(boolean forceUpdate) {
        Log.i(this, String.format("update(%s)", forceUpdate));

        // update location from location services
        if ((usesOnlineWeather() && timeToUpdate()) || forceUpdate) {
            // The location arrives later through this callback, so the updateWeather call below
            // runs first with the weather already held.
            LocationManager.getLocation(new LocationManager.OnLocation() {
                @Override
                public void onLocation(Location l) {
                    if (l != null) {
                        location = l;
                        Log.d("Weather", String.format("got location: %.2f, %.2f", location.getLatitude(), location.getLongitude()));
                        if (provider != null) {
                            // The provider reports back through onWeather; the following
                            // updateWeather uses whatever weather is stored at that moment.
                            provider.findAroundPoint(location, Weather.this);
                            updateWeather();
                        }
                    }
                }
            });
        }

        // Recomputes at once, even without a fetch, so the values match the current settings.
        updateWeather();
    }

    private void updateWeather() {
        Log.i(this, "updateWeather()");

        // wind: the manual strength setting is scaled by this multiplier
        double windMultiplier = 30;

        if (Settings.getBoolean(R.string.pk_wind_manual, R.bool.default_wind_manual)) {
            // manual speed
            windSpeed = Settings.getFloat(R.string.pk_wind_strength, R.string.default_wind_strength);
            windSpeed *= windMultiplier;
        } else {
            // The API wind speed is used unscaled.
            if (weather != null) {
                // api speed
                windSpeed = weather.windSpeed;
            } else {
                // default manual speed
                windSpeed = Float.valueOf(App.string(R.string.default_wind_strength)) * windMultiplier;
            }
        }

        Log.d(this, "WIND: %.2f m/s", windSpeed);

        // rain
        if (Settings.getBoolean(R.string.pk_rain_manual, R.bool.default_rain_manual)) {
            // manual downpour
            rain = Settings.getFloat(R.string.pk_rain_downpour, R.string.default_rain_downpour);
        } else {
            if (weather != null) {
                // api downpour (based on api precipitation and precipitationType)
                if (weather.precipitationType == 0) // rain
                    rain = weather.precipitation;
                else if (weather.precipitationType == 1) // sleet
                    rain = weather.precipitation * 0.5;
                else
                    rain = 0;
            } else {
                // default manual downpour
                rain = Float.valueOf(App.string(R.string.default_rain_downpour));
            }
        }

        // Logged as a percentage, so rain is held as a fraction; 0.25 prints 25 %.
        Log.d(this, "RAIN: %.0f %%", rain * 100);

        // snow
        if (Settings.getBoolean(R.string.pk_snow_manual, R.bool.default_snow_manual)) {
            // manual snowfall
            snowfall = Settings.getFloat(R.string.pk_snowfall, R.string.default_snowfall);
        } else {
            if (weather != null) {
                // api snowfall (based on api precipitation and precipitationType)
                if (weather.precipitationType == 2) // snow
                    snowfall = weather.precipitation;
                else if (weather.precipitationType == 1) // sleet
                    snowfall = weather.precipitation * 0.5;
                else
                    snowfall = 0;
            } else {
                // default manual snowfall
                snowfall = Float.valueOf(App.string(R.string.default_snowfall));
            }
        }

        Log.d(this, "SNOW: %.0f %%", snowfall * 100);

        // clouds
        if (Settings.getBoolean(R.string.pk_clouds_manual, R.bool.default_clouds_manual)) {
            // manual cloudiness
            cloudiness = Settings.getInt(R.string.pk_cloudiness, R.integer.default_cloudiness) / 100.0;
        } else {
            if (weather != null) {
                // api cloudiness
                cloudiness = weather.cloudiness;
            } else {
                // default manual cloudiness
                cloudiness = App.resources().getInteger(R.integer.default_cloudiness) / 100.0;
            }
        }

        Log.d(this, "CLOUDINESS: %.0f %%", cloudiness * 100);
    }

    private boolean timeToUpdate() {
        // The interval setting is parsed as a long and compared with a millisecond difference, so
        // it is read as milliseconds.
        long interval = Long.parseLong(Settings.getString(R.string.pk_weather_update_interval, R.string.default_weather_update_interval));
        return location == null || (System.currentTimeMillis() - lastUpdate) > interval;
    }

    private boolean usesOnlineWeather() {
        // True when at least one of the four categories is not set to manual.
        return !Settings.getBoolean(R.string.pk_wind_manual, R.bool.default_wind_manual) ||
               !Settings.getBoolean(R.string.pk_rain_manual, R.bool.default_rain_manual) ||
               !Settings.getBoolean(R.string.pk_snow_manual, R.bool.default_snow_manual) ||
               !Settings.getBoolean(R.string.pk_clouds_manual, R.bool.default_clouds_manual);
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getRainDownpour() {
        return rain;
    }

    public double getSnowfall() {
        return snowfall;
    }

    public double getCloudiness() {
        return cloudiness;
    }

    public String getProviderData() {
        // With no provider result yet, the provider getters return an empty string or 0.
        return weather != null ? weather.rawData : "";
    }

    public Date getProviderDate() {
        return new Date(lastUpdate);
    }

    public double getProviderLatitude() {
        return weather != null ? weather.latitude : 0;
    }

    public double getProviderLongitude() {
        return weather != null ? weather.longitude : 0;
    }
}
