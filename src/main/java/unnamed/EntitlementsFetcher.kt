/*
 * Sorts stored purchase records into bought and valid product types, then derives the two pro
 * flags from the valid set. The signing keys come from the signed purchase session. A record
 * counts only when it has the purchased flag and a known SKU, and its token is then checked.
 */
package unnamed

import com.auth0.android.jwt.JWT
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.verify

/**
 * Works out what the user is entitled to from the stored purchases (the Purchase table). A
 * purchase counts as bought when the store reports it purchased; it counts as valid only with a
 * backend token that holds (this device, the backend as issuer, its signature) and has not
 * expired.
 */
object EntitlementsFetcher {

    fun fetch(mainViewModel: MainViewModel, records: List<PurchaseRecord>): PurchaseModel.Entitlements {
        val keys = SignedPurchaseStore.initSession(mainViewModel.context, mainViewModel.prefs).purchaseKeys
        // Linked sets drop duplicate types and keep the order in which types are first seen; two
        // records of one SKU give one entry.
        val bought = LinkedHashSet<ProductType>()
        val valid = LinkedHashSet<ProductType>()
        for (record in records) {
            if (record.flags and FLAG_PURCHASED == 0) continue
            val type = mainViewModel.purchaseModel.getProductType(record.sku) ?: continue
            bought += type
            // Valid types are always a subset of the bought types.
            if (isTokenValid(record.token, keys)) valid += type
        }
        return PurchaseModel.Entitlements(
            purchaseIap = ProductType.PRO_IAP in valid,
            purchaseSub = ProductType.PRO_SUB in valid,
            boughtPurchaseTypes = bought.toList(),
            validPurchaseTypes = valid.toList()
        )
    }

    private fun isTokenValid(token: String?, keys: PurchaseVerifier.PurchaseKeys): Boolean {
        if (token == null) return false
        return try {
            // Any parse or verify exception counts as invalid. isExpired(0) allows no leeway.
            !JWT(token).verify(keys).isExpired(0)
        } catch (e: Exception) {
            false
        }
    }
}
