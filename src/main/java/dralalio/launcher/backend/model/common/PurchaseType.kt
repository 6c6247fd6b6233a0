/*
 * Gives the two purchase kinds the lowercase names "iap" and "subscription", which stand for them
 * in serialized JSON.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The kind of purchase a LoginRequest signs in with: a one-time in-app purchase or a
 * subscription.
 */
@Serializable
enum class PurchaseType {
    @SerialName("iap")
    IAP,

    @SerialName("subscription")
    SUBSCRIPTION
}
