// Stand-in for the device weather service (a snapshot client of an awareness service), which no
// registry serves. The device answers with the reading that a test or try supplies through
// setReading; with no reading, or without the location permission, the request fails.
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class WeatherSource {
    private static WeatherReading currentReading;

    private final Context context;

    private WeatherSource(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static WeatherSource forContext(Context context) {
        return new WeatherSource(context);
    }

    /** Sets the reading the device answers with; null makes requests fail. */
    public static void setReading(WeatherReading reading) {
        currentReading = reading;
    }

    /**
     * Both outcomes are tasks already finished when returned, while the awareness service answers
     * later, after asking the network.
     */
    public Task<WeatherResult> requestWeather() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("Weather needs the fine location permission"));
        }
        WeatherReading reading = currentReading;
        if (reading == null) {
            return Tasks.forException(new IllegalStateException("No weather reading available"));
        }
        return Tasks.forResult(new WeatherResult(reading));
    }
}
