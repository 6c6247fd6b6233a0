package unnamed

import dralalio.launcher.backend.model.common.PurchaseType

/** The products the app sells: Pro as a one-time in-app purchase or as a subscription. */
enum class ProductType {
    PRO_IAP,
    PRO_SUB;

    /** The purchase type the backend knows this product by, or null when it has none. */
    fun toBackendProduct(): PurchaseType? = when (this) {
        PRO_IAP -> PurchaseType.IAP
        PRO_SUB -> PurchaseType.SUBSCRIPTION
    }
}
