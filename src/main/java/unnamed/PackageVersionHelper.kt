/*
 * Exposes PackageInfoCompat's long version code to Java as a static call.
 */
package unnamed

import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat

object PackageVersionHelper {
    /** The full version code: on Pie and later it includes the major part. */
    @JvmStatic
    fun getLongVersionCode(info: PackageInfo): Long = PackageInfoCompat.getLongVersionCode(info)
}
