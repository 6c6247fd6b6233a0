/*
 * A stateless entry point that switches the screen manager to the widget list screen.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

/** Opens the widgets of the home screen. */
object WidgetsController {
    // Screen type 13 is the widget list screen.
    private const val WIDGET_LIST_SCREEN = 13

    fun open(mainViewModel: MainViewModel) {
        mainViewModel.screenManager.showScreen(WIDGET_LIST_SCREEN)
    }
}
