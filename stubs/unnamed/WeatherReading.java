// Stand-in for the device weather service's reading (see WeatherSource): a temperature, kept in
// Celsius, and the current conditions.
package unnamed;

/**
 * Carries only a temperature and conditions; the awareness service's weather also gives feels-like
 * temperature, dew point and humidity.
 */
public class WeatherReading {
    public static final int FAHRENHEIT = 1;
    public static final int CELSIUS = 2;

    public static final int CONDITION_UNKNOWN = 0;
    public static final int CONDITION_CLEAR = 1;
    public static final int CONDITION_CLOUDY = 2;
    public static final int CONDITION_FOGGY = 3;
    public static final int CONDITION_HAZY = 4;
    public static final int CONDITION_ICY = 5;
    public static final int CONDITION_RAINY = 6;
    public static final int CONDITION_SNOWY = 7;
    public static final int CONDITION_STORMY = 8;
    public static final int CONDITION_WINDY = 9;

    private final double celsius;
    private final int[] conditions;

    public WeatherReading(double celsius, int... conditions) {
        this.celsius = celsius;
        this.conditions = conditions.clone();
    }

    public int[] getConditions() {
        return conditions.clone();
    }

    /** @param unit {@link #CELSIUS} or {@link #FAHRENHEIT} */
    public double getTemperature(int unit) {
        switch (unit) {
            case CELSIUS:
                return celsius;
            case FAHRENHEIT:
                return celsius * 9.0 / 5.0 + 32.0;
            default:
                throw new IllegalArgumentException("Unknown temperature unit: " + unit);
        }
    }
}
