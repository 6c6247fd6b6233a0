package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Request sent to backend for signing in with a purchase
 */
@Serializable
data class LoginRequest(
    val purchaseToken: String,
    val purchaseType: PurchaseType,
    val sku: String,
    val deviceId: String,
    val oldToken: String? = null
)
