// Stand-in for the app's purchase backend: the licence server that signs a store purchase into a
// token (a LoginRequest posted as JSON, answered with a LoginResponse). No registry serves it and
// it cannot be reached from here. This licence server refuses every login: it reads the request and
// answers with an error, never with a signed token.
package dralalio.launcher.backend

import dralalio.launcher.backend.model.common.LoginRequest
import dralalio.launcher.backend.model.common.LoginResponse
import kotlinx.serialization.json.Json

class PurchaseBackend {
    private val json = Json { ignoreUnknownKeys = true }

    /** Answers a login (a LoginRequest as JSON) with a LoginResponse as JSON. */
    fun login(request: String): String {
        val reason = try {
            "Licence refused for ${json.decodeFromString(LoginRequest.serializer(), request).sku}"
        } catch (e: IllegalArgumentException) {
            "Malformed login request"
        }
        return json.encodeToString(LoginResponse.serializer(), LoginResponse(null, reason))
    }
}
