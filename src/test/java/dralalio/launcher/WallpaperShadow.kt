/*
 * Home-screen calls into WallpaperManager land here as records in companion fields that tests read
 * afterwards, and wallpaper colors always come back as null.
 */
package dralalio.launcher

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.graphics.Point
import android.os.Bundle
import android.os.IBinder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Replaces Robolectric's own WallpaperManager shadow, which names a class that the SDK 35 jar lacks;
 * it records the taps and offsets that the home screen hands to the wallpaper.
 */
@Implements(WallpaperManager::class)
class WallpaperShadow {
    @Implementation
    fun setWallpaperOffsets(windowToken: IBinder?, xOffset: Float, yOffset: Float) {
        offsets = xOffset to yOffset
    }

    @Implementation
    fun sendWallpaperCommand(windowToken: IBinder?, action: String?, x: Int, y: Int, z: Int, extras: Bundle?) {
        // Only x and y of each command are kept; the action, z and extras are dropped.
        taps.add(Point(x, y))
    }

    @Implementation
    fun getWallpaperColors(which: Int): WallpaperColors? = null

    /**
     * Companion state is shared by all instances and tests. offsets keeps only the latest pair,
     * while taps keeps growing because nothing here resets it.
     */
    companion object {
        val taps = ArrayList<Point>()
        var offsets: Pair<Float, Float>? = null
    }
}
