/*
 * Keeps screens by identity, so registering the same instance twice adds it once, while two equal
 * but distinct screens both stay. notifyChanged walks a copy, so a screen that joins or leaves
 * during a rebuild cannot disturb the loop. Every screen is marked dirty, but screenManager
 * rebuilds only the active one.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The screens to rebuild when what every screen shows changed, such as a setting or the hints
 * (mainViewModel.screenListeners). Screens register when shown and leave when hidden.
 */
class ScreenListeners(private val mainViewModel: MainViewModel) {
    private val screens = ArrayList<ScreenType>()

    fun register(screen: ScreenType) {
        if (screens.none { it === screen }) screens.add(screen)
    }

    fun unregister(screen: ScreenType) {
        screens.removeAll { it === screen }
    }

    /** Marks every registered screen changed; the shown one is rebuilt at once. */
    fun notifyChanged() {
        for (screen in ArrayList(screens)) {
            screen.markDirty()
            mainViewModel.screenManager.onScreenChanged(screen)
        }
    }
}
