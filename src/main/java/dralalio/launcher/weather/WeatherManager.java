/*
 * Keeps the latest weather reading and publishes it to LiveData as a rounded temperature plus an
 * icon resource, with null standing for nothing to show. The constructor registers with the
 * presenter, so each tick calls refreshIfStale, which starts fetchWeather only while enabled and
 * when the last update is over 61 minutes old, unless forced. The fetch task's listeners update
 * the reading, the failure counter and the in-flight flag, then call publishState, which also
 * refreshes the apps model. The enabled flag is stored in preferences and read back on
 * construction.
 */
package dralalio.launcher.weather;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import dralalio.launcher.core.MainViewModel;
import dralalio.launcher.util.LauncherUtils;
import dralalio.launcher.util.LocationHelper;
import dralalio.launcher.util.PackageUtils;

import unnamed.CrashReporter;
import unnamed.LauncherPresenter;
import unnamed.WeatherReading;
import unnamed.WeatherResult;
import unnamed.WeatherSource;

public class WeatherManager implements LauncherPresenter.TickListener {
    private final MainViewModel viewModel;
    /**
     * Holds null when weather is disabled, no reading exists, or GPS is unusable.
     */
    private final MutableLiveData<PendingWeatherRequest.WeatherInfo> weatherLiveData = new MutableLiveData<>();
    private WeatherReading weatherData;
    private boolean enabled;
    /**
     * Set just before a request and cleared when it ends, so unforced refreshes do not start a
     * second request while one is running.
     */
    private boolean isFetching;
    /**
     * Starts at 0, so the first unforced check after start-up always counts as stale.
     */
    private long lastUpdateTime;
    /**
     * Reset to zero whenever a non-null reading arrives.
     */
    private int failureCount;

    public WeatherManager(MainViewModel viewModel) {
        this.viewModel = viewModel;
        this.enabled = viewModel.prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false);
        viewModel.presenter.addListener(this);
    }

    @SuppressLint("MissingPermission")
    private void fetchWeather() {
        Context context = viewModel.context;
        // Without usable GPS no request is made: the weather model refreshes its hint and the old
        // reading is dropped from view.
        if (!LocationHelper.INSTANCE.isGpsUsable(context)) {
            viewModel.weatherModel.refreshHint();
            this.weatherData = null;
            publishState();
            return;
        }
        this.isFetching = true;
        com.google.android.gms.tasks.Task<WeatherResult> task = WeatherSource.forContext(context).requestWeather();
        // The complete listener fires for both outcomes, and by default Tasks runs it on the main
        // thread, which LiveData.setValue inside publishState requires.
        task.addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                WeatherResult result = task1.getResult();
                // A successful task with a null result changes nothing except clearing isFetching.
                if (result != null) {
                    WeatherReading weatherData = result.getWeather();
                    // The timestamp advances even when the reading is null, so the next unforced
                    // attempt waits another 61 minutes.
                    this.lastUpdateTime = System.currentTimeMillis();
                    this.weatherData = weatherData;
                    publishState();
                    if (weatherData != null) {
                        this.viewModel.analytics.logWeather(weatherData);
                        this.failureCount = 0;
                    } else if (this.failureCount < 0) {
                        this.failureCount++;
                    }
                }
            } else {
                // GPS is checked again here: if it became unusable during the request, the hint is
                // refreshed instead of counting a failure.
                if (LocationHelper.INSTANCE.isGpsUsable(context)) {
                    if (this.failureCount < 0) {
                        this.failureCount++;
                    }
                } else {
                    viewModel.weatherModel.refreshHint();
                }
                this.weatherData = null;
                publishState();
            }
            this.isFetching = false;
        });
        task.addOnFailureListener(e -> {
            if (LocationHelper.INSTANCE.isGpsUsable(context)) {
                if (this.failureCount < 0) {
                    this.failureCount++;
                }
            } else {
                viewModel.weatherModel.refreshHint();
            }
            this.weatherData = null;
            publishState();
            this.isFetching = false;
        });
    }

    @Override
    public void onTick(long timestamp) {
        // Ticks never force a fetch, so they respect both the staleness window and the in-flight
        // guard.
        refreshIfStale(timestamp, false);
    }

    @Override
    public void onStop() {
    }

    /**
     * Returns the last published value, which may be null.
     */
    public PendingWeatherRequest.WeatherInfo getWeatherState() {
        return weatherLiveData.getValue();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void refreshWeather() {
        refreshIfStale(System.currentTimeMillis(), false);
    }

    public void refreshIfStale(long timestamp, boolean forced) {
        // This reads as enabled && ((stale && !isFetching) || forced). 61 minutes is 3,660,000 ms,
        // so with lastUpdateTime 0 a timestamp of 3,660,001 is stale. Forcing skips both the age
        // and in-flight checks but never the enabled check.
        if (enabled && (timestamp > (lastUpdateTime + 1000 * 60 * 61) && !isFetching || forced)) {
            fetchWeather();
        }
    }

    /**
     * Uses setValue, so it must run on the main thread. The apps model is refreshed on every
     * publish, even when the value is null.
     */
    public void publishState() {
        this.weatherLiveData.setValue(this.weatherData == null ? null :
                new PendingWeatherRequest.WeatherInfo(formatTemperature(this.weatherData),
                        WeatherIcons.INSTANCE.getIconRes(this.viewModel.context, this.weatherData.getConditions()), true));
        this.viewModel.appsModel.refresh();
    }

    public void setEnabled(boolean enabled) {
        // An unchanged value returns early, so no analytics event, preference write or hint
        // refresh happens.
        if (this.enabled == enabled) return;

        this.viewModel.analytics.logEvent(enabled ? "pref_weather_enabled" : "pref_weather_disabled");
        this.enabled = enabled;
        // apply() writes the preference in the background, while the in-memory field already holds
        // the new value.
        this.viewModel.prefs.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", enabled).apply();
        this.viewModel.weatherModel.refreshHint();

        if (enabled) {
            // The kept reading shows again at once; a stale one is fetched anew.
            publishState();
            refreshIfStale(System.currentTimeMillis(), false);
        } else {
            // Only the published value is cleared; weatherData is kept, which is what lets
            // publishState show it again on re-enable.
            this.weatherLiveData.setValue(null);
        }
    }

    private CharSequence formatTemperature(WeatherReading weatherData) {
        // The unit is chosen from preferences on each call, so a unit change shows on the next
        // publish.
        final double temperature = weatherData.getTemperature(PendingWeatherRequest.Companion
                .usesMetric(this.viewModel.prefs) ? WeatherReading.CELSIUS : WeatherReading.FAHRENHEIT);
        // Math.round rounds half up, so 21.6 shows "22°", -2.5 shows "-2°" and -0.5 shows "0°".
        return String.valueOf(Math.round(temperature)) + "\u00b0";
    }

    /**
     * When the Google app is installed, it tries that app's weather activity first and returns on
     * success. A missing activity shows an error. Any other exception shows an error and is
     * logged. Both failure cases fall through to the web search.
     */
    public static void openWeatherDetails(Context context, Rect sourceBounds, Bundle options) {
        if (PackageUtils.isPackageInstalled(context.getPackageManager(),
                "com.google.android.googlequicksearchbox", 0)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("dynact://velour/weather/ProxyActivity"))
                        .setComponent(new ComponentName("com.google.android.googlequicksearchbox",
                                "com.google.android.apps.gsa.velour.DynamicActivityTrampoline"))
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                intent.setSourceBounds(sourceBounds);
                if (options != null) {
                    context.startActivity(intent, options);
                } else {
                    context.startActivity(intent);
                }
                return;
            } catch (ActivityNotFoundException e) {
                CrashReporter.showError(context);
            } catch (Exception e) {
                CrashReporter.showError(context);
                CrashReporter.logException(e);
            }
        }
        // Reached when the Google app is absent or launching it threw; it uses the same bounds and
        // options as the first attempt.
        LauncherUtils.openUrl(context, "https://www.google.com/search?q=weather", sourceBounds, options);
    }
}
