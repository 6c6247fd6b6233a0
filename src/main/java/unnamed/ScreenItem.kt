package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * A row that belongs to a screen: the clock header, an item of a screen or a search result. An
 * opened item is told which screen row it was opened from.
 */
abstract class ScreenItem(mainViewModel: MainViewModel, id: Long) : HeaderItem(mainViewModel, id)
