/*
 * Keeps one device id per preferences store and builds purchase sessions from it. initSession is
 * synchronized, so two first calls cannot each pick and store a different random id.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

/**
 * The device identity that purchases are signed for: the backend puts this device's id into the
 * tokens it signs, and a [Session] checks them against it.
 */
object SignedPurchaseStore {
    private const val KEY_DEVICE_ID = "dralalio.launcher.key.PURCHASE_DEVICE_ID"

    /** One round of signing and checking purchases for the device [deviceId]. */
    class Session(val deviceId: String) {
        /**
         * Derived once, when the session is created, from its device id.
         */
        val purchaseKeys = PurchaseVerifier.keysFor(deviceId)
    }

    /**
     * Starts a session with the stored device id. The first session stores one: the system's
     * Android id, or a random id where the system has none.
     */
    @Synchronized
    fun initSession(context: Context, prefs: SharedPreferences): Session {
        // The also block applies only to the fallback value, so a stored id is never rewritten.
        // For example, an empty Android id on first run stores a random UUID, and every later
        // session reuses that UUID.
        val deviceId = prefs.getString(KEY_DEVICE_ID, null)
            ?: (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotEmpty() }
                ?: UUID.randomUUID().toString()).also {
                prefs.edit().putString(KEY_DEVICE_ID, it).apply()
            }
        return Session(deviceId)
    }
}
