package kaka.wallpaper.forest.core.weather;

/**
 * One provider reading in common units: wind in m/s, cloudiness and humidity 0..1, precipitation
 * 0..1 (mm/h capped at 10), precipitationType 0 rain, 1 sleet, 2 snow, 3 hail.
 */
public class WeatherCondition {
    /**
     * The response as received; any field a provider does not set stays 0.
     */
    public String rawData;
    public double latitude;
    public double longitude;
    public long timestamp;
    public double temperature;
    public double pressure;
    public double humidity;
    public double windSpeed;
    public double cloudiness;
    public double visibility;
    public double precipitation;
    public int precipitationType;
}
