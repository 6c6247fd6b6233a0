/*
 * Exception for a value that no when branch handles. The message is prefixed, e.g. value 7 gives
 * "Unhandled case: 7".
 */
package dralalio.launcher.util

/** Thrown (or logged) when a `when` meets a value that none of its branches handles. */
class SwitchCaseException(message: String) : RuntimeException("Unhandled case: $message") {
    constructor(value: Int) : this(value.toString())
}
