/*
 * Builds the single MainViewModel in onCreate and keeps it on the Application, where activities
 * reach it through getMainViewModel by casting their application.
 */
package dralalio.launcher.core

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import dralalio.launcher.savesystem.RemoteConfigHelper
import unnamed.DatabaseMigrationTask

/**
 * Makes the one MainViewModel and starts the app's parts: remote config, the database (whose task
 * loads the items) and the purchase check.
 */
class LauncherApplication : Application() {
    lateinit var mainViewModel: MainViewModel
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first, so checkEnabled already answers correctly for the parts started below; it
        // mirrors the manifest's debuggable flag.
        debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // The view model must exist before the three startup calls, each of which receives it or
        // uses its members.
        mainViewModel = MainViewModel(this)
        RemoteConfigHelper.fetchRemoteConfig(mainViewModel)
        DatabaseMigrationTask().execute(mainViewModel)
        mainViewModel.purchaseModel.init()
    }

    companion object {
        private var debuggable = false

        @JvmStatic
        fun getMainViewModel(activity: Activity): MainViewModel = (activity.application as LauncherApplication).mainViewModel

        /** Main-thread checks run only in debuggable builds. */
        fun checkEnabled(): Boolean = debuggable
    }
}
