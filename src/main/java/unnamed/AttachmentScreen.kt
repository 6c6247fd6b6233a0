/*
 * Builds a fixed list for the screen under the onboarding: a single clock header with id 0 and no
 * scrollbar sections.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The screen behind the onboarding (type -1): only the clock, so that nothing but the onboarding
 * takes taps. It does not follow item changes.
 */
class AttachmentScreen(mainViewModel: MainViewModel) : ScreenType(mainViewModel, -1, emptyArray()) {
    override fun bindItems() {
        items = arrayListOf<HeaderItem>(ClockItem(mainViewModel, 0))
        sections = emptyList()
    }
}
