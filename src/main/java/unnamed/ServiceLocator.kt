package unnamed

/**
 * The slot KotlinUtil keeps for looking up the app's parts. No member is read from it; the parts
 * themselves are MainViewModel's members.
 */
class ServiceLocator
