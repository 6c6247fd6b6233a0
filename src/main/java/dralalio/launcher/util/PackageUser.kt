package dralalio.launcher.util

import android.os.UserHandle

/**
 * A package installed for one user.
 */
data class PackageUser(val packageName: String, val user: UserHandle)
