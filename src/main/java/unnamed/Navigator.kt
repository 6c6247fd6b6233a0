/*
 * Keeps screens in an ArrayList whose end is the top. push either overwrites the top slot or moves
 * the screen to the end, and pop discards the end and reports the new top.
 */
package unnamed

/**
 * The back stack of shown screens (mainViewModel.navigator). Screens compare equal by type, so a
 * screen of the type on top replaces it rather than stacking.
 */
class Navigator {
    private val stack = ArrayList<ScreenType>()

    val top: ScreenType?
        get() = stack.lastOrNull()

    /**
     * Puts the screen on top. With [replace] it takes the place of the top entry; a screen equal to
     * the top one always does.
     */
    fun push(screen: ScreenType, replace: Boolean) {
        // On an empty stack, replace has no effect and the screen is simply added.
        if (stack.isNotEmpty() && (replace || stack.last() == screen)) {
            stack[stack.size - 1] = screen
        } else {
            // A screen already further down is moved up instead of appearing twice.
            stack.remove(screen)
            stack.add(screen)
        }
    }

    /** Drops the top screen and returns the one below it, or null when none is left. */
    fun pop(): ScreenType? {
        // Popping an empty stack changes nothing and returns null.
        if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
        return stack.lastOrNull()
    }

    fun clear() = stack.clear()

    val size: Int
        get() = stack.size
}
