/*
 * Keeps the demo flag as a boolean in the shared preferences, read fresh on every access; toggle
 * writes its inverse asynchronously through apply.
 */
package dralalio.launcher.core

/**
 * Demo mode ("/demo"), for showing the home screen without personal data. It is stored, so it
 * lasts until toggled again.
 */
class DemoModel(private val mainViewModel: MainViewModel) {
    val isEnabled: Boolean
        get() = mainViewModel.prefs.getBoolean(KEY_DEMO, false)

    fun toggle() = mainViewModel.prefs.edit().putBoolean(KEY_DEMO, !isEnabled).apply()

    companion object {
        private const val KEY_DEMO = "dralalio.launcher.key.DEMO_MODE"
    }
}
