/*
 * Broadcasts the launcher's current screen to Kustom as a variable named screen. No screen becomes
 * -1, screens 0 and 1 are sent as they are, and any other screen becomes 2.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent

object KustomVariableSender {
    private const val EXTRA_NAME = "dralalio-launcher"
    private val kustomIntent = Intent("org.kustom.action.SEND_VAR")
        .putExtra("org.kustom.action.EXT_NAME", EXTRA_NAME)
        .putExtra("org.kustom.action.VAR_NAME", "screen")

    @JvmStatic
    fun sendScreenVariable(c: Context, screen: Int?) {
        val state = when (screen) {
            null -> -1
            0 -> 0
            1 -> 1
            else -> 2
        }

        // putExtra changes the shared intent itself, so each broadcast overwrites the value left
        // by the one before.
        c.sendBroadcast(kustomIntent.putExtra("org.kustom.action.VAR_VALUE", state))
    }
}
