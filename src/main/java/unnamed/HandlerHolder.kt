package unnamed

/**
 * The slot KotlinUtil keeps as its rate limiter. No member is read from it.
 */
class HandlerHolder
