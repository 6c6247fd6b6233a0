package dralalio.launcher.savesystem

/**
 * A stored row (or a value meant for one) is not usable.
 */
class EntityException(message: String) : RuntimeException(message)
