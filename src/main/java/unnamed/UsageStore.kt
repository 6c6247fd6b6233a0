/*
 * Turns a launch's weight within the window into an exponentially decaying score, and keeps no
 * state.
 */
package unnamed

import kotlin.math.pow

/**
 * Scores one launch by its age. The weight runs from 0 at the start of the 30-day window to 1 for
 * a launch now; the score halves for every week of age, so a launch now scores 1, one a week old
 * 0.5 and one at the window start about 0.05.
 */
class UsageStore {
    fun scoreFor(weight: Double): Double {
        // Weights outside 0 to 1 are clamped. For example, a weight of 0.5 gives 15 days of age
        // and a score of 0.5^(15/7), about 0.23.
        val ageDays = (1.0 - weight.coerceIn(0.0, 1.0)) * WINDOW_DAYS
        return 0.5.pow(ageDays / HALF_LIFE_DAYS)
    }

    companion object {
        private const val WINDOW_DAYS = 30.0
        private const val HALF_LIFE_DAYS = 7.0
    }
}
