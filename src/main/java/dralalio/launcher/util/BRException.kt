package dralalio.launcher.util

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/**
 * A Play Billing call that did not succeed, with the store's [billingResult] (null when the store
 * gave none).
 */
class BRException(val billingResult: BillingResult?) :
    Exception(billingResult?.toReadableString() ?: "Billing call gave no result") {

    /**
     * Whether only the user can fix this: billing is unavailable until the store app is installed,
     * updated or signed in.
     */
    fun requiresUserAction() = billingResult?.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
}
