package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Response received from backend for signing in
 * @param signInToken - a token that is used for verifying user's sign in with backend
 * @param err - if this is not null, sign in has failed
 */
@Serializable
data class LoginResponse(
    val signInToken: String?,
    val err: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is LoginResponse) {
            return false
        }

        if (signInToken != other.signInToken) {
            return false
        }

        if (err != other.err) {
            return false
        }

        return true
    }

    /**
     * Nullable fields hash to 0 through Kotlin's null-safe hashCode, so an all-null response gives
     * 0 * 31 + 0 = 0. Both fields feed the hash, matching equals.
     */
    override fun hashCode(): Int {
        var result = signInToken.hashCode()
        result *= 31
        result += err.hashCode()
        return result
    }
}
