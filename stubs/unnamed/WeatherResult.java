// Stand-in for the device weather service's answer (see WeatherSource).
package unnamed;

public class WeatherResult {
    private final WeatherReading weather;

    WeatherResult(WeatherReading weather) {
        this.weather = weather;
    }

    public WeatherReading getWeather() {
        return weather;
    }
}
