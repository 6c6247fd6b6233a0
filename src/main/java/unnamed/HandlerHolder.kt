package unnamed

import android.os.Handler
import android.os.Looper

/**
 * Holds one Handler on the main looper, so work can be posted to the main thread from anywhere.
 */
class HandlerHolder {
    @JvmField val handler = Handler(Looper.getMainLooper())
}
