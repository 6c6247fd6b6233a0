/*
 * Checks whether the device has a GPS provider, whether fine location permission is granted and
 * whether GPS is switched on, and asks for that permission. requestLocationPermission sends
 * request code 5400, and onRequestPermissionsResult handles that code: it records the outcome in
 * prefs, turns the weather manager on or off, and follows up when permission is granted.
 * onActivityResult handles code 5403 by running the weather model's pending request. Both handlers
 * return false for any other code, so the caller can pass those codes on.
 */
package dralalio.launcher.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import dralalio.launcher.core.MainViewModel
import unnamed.PermissionCompat
import unnamed.report
import unnamed.showErrorToast

object LocationHelper {
    private fun getLocationManager(context: Context) =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun hasGpsProvider(context: Context) =
        getLocationManager(context).allProviders.contains(LocationManager.GPS_PROVIDER)

    /**
     * Permission is checked first, so the provider state is only queried once permission is
     * granted.
     */
    fun isGpsUsable(context: Context) =
        hasFineLocationPermission(context) && isGpsEnabled(context)

    fun isGpsEnabled(context: Context) =
        getLocationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER)

    fun hasFineLocationPermission(context: Context) =
        PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun openLocationSettings(context: Context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen, and
            // CLEAR_TASK clears that task first.
            context.startActivity(android.content.Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK))
        } catch (e: android.content.ActivityNotFoundException) {
            // A missing settings screen is reported and shown as a toast rather than crashing.
            e.report()
            context.showErrorToast()
        }
    }

    /**
     * @return true when the request code belongs to the location permission request
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        mainViewModel: MainViewModel,
        requestCode: Int,
        grantResults: IntArray
    ) = when (requestCode) {
        // location permission request code
        5400 -> {
            // An empty result array, as when the request is cancelled, counts as a denial.
            val permissionGranted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED

            // The prompt is marked handled whatever the answer was.
            mainViewModel.prefs.edit().putBoolean("dralalio.launcher.key.LOCATION_PROMPT_HANDLED", true).apply()
            mainViewModel.weatherManager.setEnabled(permissionGranted)

            // Only the key for this answer is set to true, and the other key is left as it was.
            mainViewModel.prefs.edit().putBoolean(if (permissionGranted) {
                "pref_location_granted"
            } else {
                "pref_location_denied"
            }, true).apply()

            if (permissionGranted) {
                if (!isGpsEnabled(mainViewModel.context)) {
                    // A granted permission with GPS switched off sends the user to the location
                    // settings.
                    openLocationSettings(mainViewModel.context)
                }

                mainViewModel.weatherModel.refreshHint()
            }

            true
        }

        else -> false
    }

    fun requestLocationPermission(activity: Activity) =
        ActivityCompat.requestPermissions(activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            5400)

    fun onActivityResult(
        mainViewModel: MainViewModel,
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) = when (requestCode) {
        // weather request code
        5403 -> {
            // With no pending request nothing runs, but the code still counts as handled.
            mainViewModel.weatherModel.getPendingRequest()?.execute(activity)

            true
        }

        else -> false
    }
}
