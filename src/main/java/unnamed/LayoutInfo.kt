package unnamed

/**
 * The slot ScreenType keeps for a screen's layout information (ScreenType.layoutInfo). No screen
 * gives one, so no member is read from it.
 */
class LayoutInfo
