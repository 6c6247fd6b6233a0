package dralalio.launcher.util

/** A purchase token whose issuer, form or signature does not hold. */
class SignatureInvalidException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    Exception(message, cause)
