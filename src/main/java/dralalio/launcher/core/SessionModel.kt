/*
 * Keeps listLocked in step with the keyguard while active: a receiver registered on the
 * application context refreshes it on screen off and on unlock, and a successful dismiss request
 * refreshes it as well. Calls to setActive(true) must be paired with setActive(false), which
 * unregisters the receiver.
 */
package dralalio.launcher.core

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.util.LauncherUtils

/**
 * The user's session on the device: while the keyguard is locked, the home list is locked too,
 * and access is asked for by dismissing the keyguard.
 */
class SessionModel(private val mainViewModel: MainViewModel) {
    private val listLocked = MutableLiveData<Boolean>()
    private var active = false

    private val keyguardManager: KeyguardManager?
        get() = mainViewModel.context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?

    private val lockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    /** While active, screen-off and unlock broadcasts keep [listLocked] up to date. */
    fun setActive(active: Boolean) {
        // A repeated call with the same value returns early, so the receiver is never registered
        // twice or unregistered while not registered.
        if (this.active == active) return
        this.active = active
        if (active) {
            mainViewModel.context.registerReceiver(lockReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            })
            // Refreshed at once, so listLocked holds the current lock state without waiting for
            // the next broadcast.
            refresh()
        } else {
            mainViewModel.context.unregisterReceiver(lockReceiver)
        }
    }

    fun listLocked(): LiveData<Boolean> = listLocked

    /** Asks the user to unlock; before Oreo the system offers no such request. */
    fun requestAccess(activity: Activity) {
        if (LauncherUtils.isOreoOrLater) {
            keyguardManager?.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = refresh()
            })
        }
    }

    private fun refresh() {
        // A missing KeyguardManager counts as unlocked.
        listLocked.value = keyguardManager?.isKeyguardLocked == true
    }
}
