/*
 * Guards the analytics consent request with a stored flag, so show asks only once and reset
 * removes the flag so the next show asks again.
 */
package dralalio.launcher.core

import android.app.Activity

/**
 * What a new user is asked on the first home screen: whether analytics may be collected. It is
 * asked once; [reset] ("/onboarding") asks again.
 */
class Onboarding(private val mainViewModel: MainViewModel) {

    fun show(activity: Activity) {
        val prefs = mainViewModel.prefs
        if (prefs.getBoolean(KEY_SHOWN, false)) return
        // The flag is written before the request, so a dismissal or crash during the request does
        // not bring the question back.
        prefs.edit().putBoolean(KEY_SHOWN, true).apply()
        mainViewModel.analytics.requestConsent(activity)
    }

    fun reset() = mainViewModel.prefs.edit().remove(KEY_SHOWN).apply()

    companion object {
        private const val KEY_SHOWN = "dralalio.launcher.key.ONBOARDING_SHOWN"
    }
}
