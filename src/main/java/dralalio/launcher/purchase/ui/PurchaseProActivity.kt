/*
 * Shows the Pro status and starts a purchase through the app's PurchaseModel. onCreate binds the
 * views first and only then registers for entitlement changes, because onEntitlementsChanged
 * writes to those views. onDestroy unregisters, so the model no longer calls into a finished
 * activity. A press on the buy button disables it until the purchase callback answers.
 */
package dralalio.launcher.purchase.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.toReadableString
import unnamed.PurchaseModel

/**
 * The Pro screen (action 34): whether the user has Pro, and the offer to buy it. The purchase is
 * asked of the store, whose answer is shown when it does not sell it.
 */
class PurchaseProActivity : AppCompatActivity(), PurchaseModel.EntitlementListener {

    private lateinit var mainViewModel: MainViewModel
    private lateinit var statusView: TextView
    private lateinit var warningView: TextView
    private lateinit var buyButton: Button
    private lateinit var storeAnswerView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainViewModel = LauncherApplication.getMainViewModel(this)
        setContentView(R.layout.purchase_pro_activity)
        statusView = findViewById(R.id.purchase_status)!!
        warningView = findViewById(R.id.purchase_warning)!!
        buyButton = findViewById(R.id.purchase_buy)!!
        storeAnswerView = findViewById(R.id.purchase_store_answer)!!

        buyButton.setOnClickListener {
            // Disabling the button keeps a second press from launching another purchase while one
            // is pending.
            buyButton.isEnabled = false
            mainViewModel.purchaseModel.launchPurchase(this) { result ->
                runOnUiThread {
                    // The answer is moved onto the UI thread before any view is touched, and it is
                    // dropped if the activity was destroyed in the meantime.
                    if (!isDestroyed) {
                        buyButton.isEnabled = true
                        // A flow that started answers OK and shows the store's own screen.
                        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                            // Any non-OK code, including the user cancelling, is shown in the
                            // store answer view, and nothing here hides that view again.
                            storeAnswerView.text = getString(R.string.purchase_store_answer, result.toReadableString())
                            storeAnswerView.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        mainViewModel.purchaseModel.addEntitlementListener(this, true)
    }

    override fun onDestroy() {
        mainViewModel.purchaseModel.removeEntitlementListener(this)
        super.onDestroy()
    }

    override fun onEntitlementsChanged(entitlements: PurchaseModel.Entitlements) {
        statusView.setText(if (entitlements.isValid()) R.string.purchase_status_valid else R.string.purchase_status_none)
        // With valid entitlements the buy button is removed from the layout, since there is
        // nothing left to buy.
        buyButton.visibility = if (entitlements.isValid()) View.GONE else View.VISIBLE
        warningView.visibility = if (mainViewModel.purchaseModel.showWarning) View.VISIBLE else View.GONE
    }
}
