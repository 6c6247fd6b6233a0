/*
 * Builds the Firebase Remote Config instance with local default values and later fetches server
 * values, activating them once a fetch succeeds. fetchRemoteConfig works on the instance held by
 * mainViewModel.remoteConfig and hands the outcome to FetchCompleteListener.
 */
package dralalio.launcher.savesystem

import dralalio.launcher.core.MainViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import unnamed.Log

object RemoteConfigHelper {

    private val DEBUG_MODE = false

    fun createRemoteConfig(mainViewModel: MainViewModel): FirebaseRemoteConfig {
        // These defaults answer key lookups until a fetched config has been activated.
        val defaults = HashMap<String, Any>().apply {
            put("min_version", 0L)
            put("blacklisted_versions", "")
            put("external_download_link", "https://code.example/app/releases")
            put("sku_sub_list", "")
            put("sku_sub_list", "")
            put("sku_iap", "android.test.purchased")
            put("sku_sub", "test.yearly.v1")
        }

        // The default FirebaseApp has to exist before FirebaseRemoteConfig.getInstance is called.
        FirebaseApp.initializeApp(mainViewModel.context)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val settings = FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(DEBUG_MODE).build()

        remoteConfig.setConfigSettings(settings)
        remoteConfig.setDefaults(defaults)

        return remoteConfig
    }

    fun fetchRemoteConfig(mainViewModel: MainViewModel) {
        val remoteConfig = mainViewModel.remoteConfig
        // Expiration is in seconds: developer mode goes to the server on every fetch, otherwise
        // values fetched within the last 43200 seconds (12 hours) are reused.
        val cacheExpiration: Long = if (remoteConfig.info.configSettings.isDeveloperModeEnabled) 0 else 43200
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(FetchCompleteListener(remoteConfig))
    }

    private class FetchCompleteListener(private val remoteConfig: FirebaseRemoteConfig) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful) {
                // Fetched values stay pending until activate makes them visible to reads; a failed
                // fetch keeps the current values.
                remoteConfig.activate()
            } else {
                Log.warn("Fetch failed")
            }
        }
    }
}
