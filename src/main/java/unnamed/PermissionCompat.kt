/*
 * Exposes ContextCompat's permission check to Java callers as a static method.
 */
package unnamed

import android.content.Context
import androidx.core.content.ContextCompat

object PermissionCompat {
    /** [android.content.pm.PackageManager.PERMISSION_GRANTED] or PERMISSION_DENIED. */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        ContextCompat.checkSelfPermission(context, permission)
}
