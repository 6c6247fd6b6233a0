package unnamed

/**
 * The part of the home screen HomeActivity marks as current, by its screen type.
 */
class HomeSection(val screenType: Int)
