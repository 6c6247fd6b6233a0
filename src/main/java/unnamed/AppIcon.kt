/*
 * Converts app icons between drawables and the PNG bytes kept in the database. Storing goes from
 * drawable to bitmap to PNG bytes through toBytes. Loading wraps the decoded bytes in an AppIcon,
 * whose toDrawable gives null when the bytes did not decode.
 */
package unnamed

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.ByteArrayOutputStream

/**
 * An icon as stored in the database: a PNG, decoded to [bitmap] (null when the bytes are not an
 * image).
 */
class AppIcon(val bitmap: Bitmap?) {
    fun toDrawable(resources: Resources): Drawable? = bitmap?.let { BitmapDrawable(resources, it) }
}

object AppIconFactory {
    /** Stored icons are drawn at this size (px) when the drawable has no size of its own. */
    private const val DEFAULT_SIZE = 192

    fun fromBytes(bytes: ByteArray): AppIcon = AppIcon(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))

    fun toBitmap(drawable: Drawable): Bitmap {
        // The drawable's own bitmap is returned, not a copy, so the caller shares it with the
        // drawable.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // A drawable without a size reports a non-positive intrinsic size, as a plain colour does
        // with -1. Such a drawable is drawn at 192 by 192.
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else DEFAULT_SIZE
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else DEFAULT_SIZE
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Drawing needs the bounds set to the bitmap's size. The old bounds are put back so that a
        // drawable also shown elsewhere keeps its layout.
        val oldBounds = drawable.copyBounds()
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        drawable.bounds = oldBounds
        return bitmap
    }

    fun toBytes(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the encoder ignores the quality of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    fun toBytes(drawable: Drawable): ByteArray = toBytes(toBitmap(drawable))
}
