/*
 * A read-only view of one app shortcut, with the fields and getters the launcher uses, so other
 * code can handle shortcuts through this type and not the platform class. It has no behaviour of
 * its own; each implementation supplies every value.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * The parts of an app shortcut (as android.content.pm.ShortcutInfo has them) that the launcher
 * reads.
 */
interface ShortcutInfoBase {
    val shortcutId: String
    val rank: Long
    val packageName: String
    val lastUsed: Long
    fun getActivity(): ComponentName
    fun getLongLabel(): CharSequence
    fun getShortLabel(): CharSequence
    fun getDisabledMessage(): CharSequence
    fun getDisabledReason(): Int
    fun isEnabled(): Boolean
    fun isPinned(): Boolean
    fun isDeclaredInManifest(): Boolean
    fun getCategories(): Set<String>
    fun getIntents(): Array<Intent>
    fun isImmutable(): Boolean
    fun isDynamic(): Boolean
    fun getIcon(dpi: Int): Drawable
}
