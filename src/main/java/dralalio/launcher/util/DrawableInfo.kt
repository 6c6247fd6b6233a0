/*
 * Holds a context and a resource id. Equality and hash use the id alone, so two infos from
 * different contexts still compare equal.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import unnamed.DrawableResolver

/**
 * A drawable resource that is loaded only when it is shown. Two infos for the same resource are
 * equal, so an unchanged icon is not set again.
 */
class DrawableInfo(private val context: Context, @DrawableRes val res: Int) {
    /** A new drawable on every read, so each view can tint its own. */
    val drawable: Drawable
        get() = DrawableResolver.getDrawable(context, res)

    override fun equals(other: Any?) = other is DrawableInfo && other.res == res

    override fun hashCode() = res
}
