/*
 * Equality covers package, class and user, so the same app in a work profile gives a different
 * key.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle

/**
 * One launcher activity of one user.
 */
data class ComponentKey(
        val packageName: String,
        val className: String,
        val user: UserHandle
) {
    constructor(info: LauncherActivityInfo) : this(info.componentName.packageName, info.componentName.className, info.user)

    /**
     * Builds a new ComponentName on each read.
     */
    val componentName: ComponentName
        get() = ComponentName(packageName, className)
}
