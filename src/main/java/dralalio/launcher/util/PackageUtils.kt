/*
 * Tests whether a package is installed by asking PackageManager for its info. A returned value
 * means yes; NameNotFoundException means no.
 */
package dralalio.launcher.util

import android.content.pm.PackageManager

object PackageUtils {
    @JvmStatic
    fun isPackageInstalled(packageManager: PackageManager, packageName: String, flags: Int): Boolean =
        try {
            packageManager.getPackageInfo(packageName, flags)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
}
