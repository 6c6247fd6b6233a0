/*
 * Records why a purchase could not be verified or acknowledged, as one integer code from the
 * companion constants. It also holds the purchase itself and an optional cause. The message names
 * the order id and the code, and the two predicates single out codes 1 and 0.
 */
package dralalio.launcher.util

import com.android.billingclient.api.Purchase

/**
 * Verifying or acknowledging [purchase] failed; [code] says why (the constants below).
 */
class PurchaseVerificationException @JvmOverloads constructor(
    val code: Int,
    val purchase: Purchase,
    cause: Throwable? = null
) : Exception("Verification of purchase ${purchase.orderId} failed (code $code)", cause) {

    fun isNetworkError() = code == NETWORK_ERROR

    fun requiresUserAction() = code == USER_ACTION_REQUIRED

    /**
     * The codes run from 0 to 6 with no gaps or repeats; e.g. code 1 makes isNetworkError true and
     * requiresUserAction false.
     */
    companion object {
        /** The store needs the user (see BRException.requiresUserAction). */
        const val USER_ACTION_REQUIRED = 0
        /** The backend could not be reached. */
        const val NETWORK_ERROR = 1
        /** The backend refused to sign the purchase. */
        const val REFUSED = 2
        /** The backend's token is malformed, or its issuer or signature is wrong. */
        const val TOKEN_INVALID = 3
        /** The backend's token was made for another device. */
        const val DEVICE_ID_MISMATCH = 4
        /** The purchase cannot be verified (unknown product or an unexpected error). */
        const val FAILED = 5
        /** The store did not take the acknowledgement. */
        const val ACKNOWLEDGE_FAILED = 6
    }
}
