/*
 * Clamps a value into a range, for example clamp(0f, 1f, 1.5f) gives 1f.
 */
package dralalio.launcher.util

object MathUtils {
    fun clamp(min: Float, max: Float, value: Float) =
        Math.max(min, Math.min(max, value))
}
