package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * A message the backend sends over its web socket. The subclasses are the kinds of message, told
 * apart by their serial name in the "type" field (for example "get_votes").
 */
@Serializable
sealed class WebSocketResponse {
    /** The backend's status code for the request this answers. */
    abstract val status: Int
}
