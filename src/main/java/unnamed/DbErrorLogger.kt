/*
 * Logs a failed database call through the crash reporter under one fixed message.
 */
package unnamed

/** Logs a failed database call (of the Purchase table) that the caller goes on without. */
object DbErrorLogger {
    fun log(e: Exception) = CrashReporter.log(e, "Database call failed")
}
