/*
 * Holds a shortcut's id, rank, package name and last use time, and reads pinning from its flags.
 * Every other ShortcutInfoBase accessor throws UnsupportedOperationException, so callers may use
 * only the stored fields and isPinned.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

class ShortcutInfoImpl(
    noSupport: Int,
    override val shortcutId: String,
    override val rank: Long,
    override val packageName: String,
    override val lastUsed: Long,
    private val flags: Int,
) : ShortcutInfoBase {
    override fun getActivity(): ComponentName = throw UnsupportedOperationException()
    override fun getLongLabel(): CharSequence = throw UnsupportedOperationException()
    override fun getShortLabel(): CharSequence = throw UnsupportedOperationException()
    override fun getDisabledMessage(): CharSequence = throw UnsupportedOperationException()
    override fun getDisabledReason(): Int = throw UnsupportedOperationException()
    override fun isEnabled(): Boolean = throw UnsupportedOperationException()
    /**
     * Pinned when the 2 bit of flags is set: flags 3 gives true, flags 1 gives false.
     */
    override fun isPinned(): Boolean = flags and 2 == 2
    override fun isDeclaredInManifest(): Boolean = throw UnsupportedOperationException()
    override fun getCategories(): Set<String> = throw UnsupportedOperationException()
    override fun getIntents(): Array<Intent> = throw UnsupportedOperationException()
    override fun isImmutable(): Boolean = throw UnsupportedOperationException()
    override fun isDynamic(): Boolean = throw UnsupportedOperationException()
    override fun getIcon(dpi: Int): Drawable = throw UnsupportedOperationException()

}
