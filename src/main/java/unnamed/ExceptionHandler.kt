/*
 * Passes a caught exception to the crash reporter's log with no extra message.
 */
package unnamed

/**
 * Reports exceptions that were caught and survived, through the crash reporter's log.
 */
object ExceptionHandler {
    fun report(e: Exception) = CrashReporter.logException(e)
}
