/*
 * Keeps the app's view of store purchases in step with the billing library, a local purchase table
 * and a verification backend, and derives entitlements from that table. init connects billing, and
 * its connection callback calls updatePurchases. That method queries in-app and subscription
 * purchases, and when the list changed, or on a forced update,
 * compareWithDatabaseAndVerifyIfNeeded syncs the table off the main thread and may start
 * restartVerification. Verification retries verifyAndAcknowledgePurchases, which stores JWT
 * verification data per purchase token and acknowledges purchases. Table changes reach
 * entitlements through the LiveData observer set up in init, which then recomputes the warning
 * state.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.BRException
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.PurchaseVerificationException
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.log
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.auth0.android.jwt.JWT
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import java.util.Collections
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Bits stored in a record's flags by getPurchaseFlags: a purchased and acknowledged purchase
 * stores 1 or 2, which is 3.
 */
internal const val FLAG_PURCHASED = 1
private const val FLAG_ACKNOWLEDGED = 2

/**
 * Launches all of its coroutines in mainViewModel's coroutine context and receives billing updates
 * as the client's PurchasesUpdatedListener.
 */
class PurchaseModel(private val mainViewModel: MainViewModel) : PurchasesUpdatedListener, CoroutineScope {

	interface EntitlementListener {
		fun onEntitlementsChanged(entitlements: Entitlements)
	}

	interface WarningListener {
		fun onWarningChanged()
	}

	private val dao by KotlinUtil.lazyNone { mainViewModel.database.purchaseDao() }
	private val remoteConfig by KotlinUtil.lazyNone { mainViewModel.remoteConfig }
	private val context = mainViewModel.context

	/** The Purchase table's records, once DatabaseMigrationTask has opened the database. */
	private val purchaseRecords by KotlinUtil.lazyNone {
		// Until databaseReady turns true, this maps to an empty MutableLiveData that never emits,
		// so the observer in init sees no records. After that it follows dao.liveRecords().
		Transformations.switchMap(mainViewModel.startupManager.databaseReady) { ready ->
			if (ready) dao.liveRecords() else MutableLiveData<List<PurchaseRecord>>()
		}
	}

	/**
	 * Assigned in init. tryAcknowledgePurchaseSuspend reconnects through it, so init must run
	 * before any acknowledgment.
	 */
	lateinit var billingConnection: BillingConnection
	private val purchaseChannel by KotlinUtil.lazyNone {
		Channel<BillingResult?>(Channel.UNLIMITED)
	}
	/**
	 * Pending purchases must be enabled for the client to report them;
	 * compareWithDatabaseAndVerifyIfNeeded handles the PENDING state. The listener routes store
	 * updates to onPurchasesUpdated.
	 */
	private val billingClient = BillingClient.newBuilder(context).apply {
		enablePendingPurchases()
		setListener(this@PurchaseModel)
	}.build()

	/**
	 * Last list from queryAllPurchases, replaced only in updatePurchasesIfChanged. Because it
	 * starts empty, a first query that also returns nothing counts as unchanged.
	 */
	private var purchases: List<Purchase> = Collections.emptyList()
	private val entitlementListeners = ArrayList<EntitlementListener>()
	/**
	 * Entitlements is a plain class without its own equals, so the setter compares by identity.
	 * Every new instance from init's observer therefore notifies the listeners.
	 */
	var entitlements = Entitlements()
		set(value) {
			if (field != value) {
				field = value

				log("Entitlements changed to: $field")
				entitlementListeners.forEach {
					it.onEntitlementsChanged(value)
				}
			}
		}
	private var warningListener: WarningListener? = null
	/**
	 * The running retry loop; restartVerification cancels it before launching a new one.
	 */
	private var verificationJob: Job? = null
	var verificationError: PurchaseVerificationException? = null

	var showWarning = false
		private set

	override val coroutineContext: CoroutineContext
		get() = mainViewModel.coroutineContext

	var ready = false
		private set

	fun setBusy(busy: Boolean) {
	}

	fun setRefreshing(refreshing: Boolean) {
	}

	var verifyRequested = false

	/**
	 * The warning shows only when entitlements are enabled, a verify was requested and an error is
	 * held. Otherwise the error is dropped, so a stale error cannot reappear on a later call.
	 */
	private fun updateWarningState() {
		KotlinUtil.checkMainThread()
		showWarning = entitlements.isEnabled() && verifyRequested && verificationError != null
		if (!showWarning) verificationError = null
		warningListener?.onWarningChanged()
		mainViewModel.screenNavigator.homeSettings().hsiManager.refreshHsiType(10)
		log("updateWarningState; showWarning: $showWarning")
	}

	/**
	 * Runs verification in a coroutine with up to two attempts and a doubling pause after each
	 * failure, then settles the warning state on the main thread.
	 */
	fun restartVerification() {
		var delay = 1000L
		var consecutiveNetworkErrors = 0
		var totalNetworkErrors = 0

		// Hides any earlier warning while the new run is under way.
		verifyRequested = false
		updateWarningState()

		verificationJob?.cancel()
		verificationJob = launch {
			var success = false
			var attempt = 0
			while (attempt < 2) {
				try {
					log("verifyAndAcknowledgePurchases (attempt #$attempt)")
					verifyAndAcknowledgePurchases()
					success = true
				} catch (e: PurchaseVerificationException) {
					if (e.isNetworkError()) {
						consecutiveNetworkErrors++
						totalNetworkErrors++
						if (consecutiveNetworkErrors >= 3) { // skip the waiting and retry without delay
							attempt++
							continue
						}
					}

					withContext(Dispatchers.Main) {
						verificationError = e
						if (totalNetworkErrors >= 4) {
							verifyRequested = true
							updateWarningState()
						}

						// The warning stays up while the coroutine waits for an activity of the
						// app to resume, for example after the user fixed the purchase in the
						// store app. It is hidden again before the pause.
						if (e.requiresUserAction()) {
							setBusy(true)
							verifyRequested = true
							updateWarningState()
							mainViewModel.resumeEvent.await()
							setBusy(false)
							verifyRequested = false
							updateWarningState()
						}
					}
					// Trace: the first failure waits 1000 ms and doubles the pause to 2000, and a
					// second failure waits 2000 ms. The 16000 cap bounds the doubling.
					delay(delay)
					delay = (delay * 2.0).toLong().coerceAtMost(16_000L)
				}
				attempt++
			}
			// On success the error is cleared. If every attempt failed, verifyRequested stays
			// true, so the held error shows as a warning when entitlements are enabled.
			withContext(Dispatchers.Main) {
				setRefreshing(false)
				if (success) verificationError = null
				else verifyRequested = true
				updateWarningState()
			}
		}
	}

	/**
	 * forceUpdate lets the billing connection callback sync the table even when the queried list
	 * equals the stored one, such as an empty list on first connect.
	 */
	fun updatePurchases(forceUpdate: Boolean = false) {
		KotlinUtil.checkMainThread()
		val purchases = queryAllPurchases()
		if (purchases != null) {
			if (updatePurchasesIfChanged(purchases) || forceUpdate) {
				log("updating purchases")
				compareWithDatabaseAndVerifyIfNeeded()
			}
		} else {
			log("BillingClient is not ready to query for existing purchases")
		}
	}

	/**
	 * returns true if update is needed
	 */
	private fun updatePurchasesIfChanged(newPurchases: List<Purchase>, equal: (Purchase, Purchase) -> Boolean = { p1, p2 -> p1 == p2 }): Boolean {
		if (this.purchases.size == newPurchases.size) {
			if (this.purchases.isEmpty()) {
				return false
			}
			var changed = false
			newPurchases.forEachIndexed { index, purchase ->
				if (!equal(purchase, this.purchases[index])) {
					changed = true
				}
			}
			if (!changed) {
				return false
			}
			if (newPurchases.all { purchase -> this.purchases.any { equal(purchase, it) } }) {
				// same purchases in a different order
				this.purchases = newPurchases
				return false
			}
		}
		this.purchases = newPurchases
		return true
	}

	private fun compareWithDatabaseAndVerifyIfNeeded() {
		KotlinUtil.checkMainThread()
		log("compareWithDatabaseAndVerifyIfNeeded")
		launch {
			// Matches purchases to records by purchase token only. The three groups are: in both,
			// only in the store, and only in the table.
			val verifyNeeded = withContext(KotlinUtil.ioScope) {
				val records = dao.getAll()

				val toBeChanged = purchases.mapNotNull { purchase ->
					records.firstOrNull { isSamePurchase(purchase, it) }?.let { record ->
						purchase to record
					}
				}
				val toBeAdded = purchases.filter { purchase ->
					records.none { isSamePurchase(purchase, it) }
				}

				val toBeRemoved = records.filter { record ->
					purchases.none { isSamePurchase(it, record) }
				}

				var requiredVerify = false
				// New records start with null verification data, so any added purchase forces
				// verification. Only the first SKU of a purchase is stored.
				if (toBeAdded.isNotEmpty()) {
					val records = toBeAdded.map {
						PurchaseRecord(
								it.purchaseToken,
								it.skus[0],
								it.purchaseTime,
								it.orderId,
								null,
								getPurchaseFlags(it)
						)
					}
					// Each database write logs its failure instead of throwing, so one failed
					// write does not skip the writes after it.
					try {
						dao.insertAll(records)
					} catch (e: Exception) {
						DbErrorLogger.log(e)
					}
					requiredVerify = true
				}

				if (toBeRemoved.isNotEmpty()) {
					try {
						dao.deleteAll(toBeRemoved)
					} catch (e: Exception) {
						DbErrorLogger.log(e)
					}
				}

				toBeChanged.forEach { (purchase, record) ->
					if (purchase.skus[0] != record.sku) {
						IllegalStateException("sku changed from: " + purchase.skus[0] + "" + record.sku).log()
						try {
							dao.updateSku(purchase.purchaseToken, purchase.skus[0])
						} catch (e: Exception) {
							DbErrorLogger.log(e)
						}
					}
					if (purchase.orderId != record.orderId) {
						try {
							dao.updateOrderId(purchase.purchaseToken, purchase.orderId)
						} catch (e: Exception) {
							DbErrorLogger.log(e)
						}
					}
					if (purchase.purchaseTime != record.purchaseTime) {
						try {
							dao.updatePurchaseTime(purchase.purchaseToken, purchase.purchaseTime)
						} catch (e: Exception) {
							DbErrorLogger.log(e)
						}
					}
					val flags = getPurchaseFlags(purchase)
					if (flags != record.flags) {
						log("Flags of purchase changed: ${record.flags} > $flags")
						try {
							dao.updateFlags(purchase.purchaseToken, flags)
						} catch (e: Exception) {
							DbErrorLogger.log(e)
						}
					}

					// Missing, unreadable or near-expiry verification data triggers verification;
					// see isTokenExpired.
					if (isTokenExpired(record.token)) {
						requiredVerify = true
					}
					when (purchase.purchaseState) {
						Purchase.PurchaseState.PURCHASED -> {
							if (!purchase.isAcknowledged) {
								requiredVerify = true
							}
						}
						// A pending purchase loses its stored verification data, so it is verified
						// again once it becomes PURCHASED.
						Purchase.PurchaseState.PENDING -> {
							if (record.token != null) {
								try {
									dao.updateVerificationData(purchase.purchaseToken, null)
								} catch (e: Exception) {
									DbErrorLogger.log(e)
								}
							}
						}
						else -> SwitchCaseException(purchase.purchaseState).log()
					}
				}

				requiredVerify
			}

			// Runs after the io block returns, in the coroutine's own context.
			if (verifyNeeded) restartVerification()
		}
	}

	private fun getSubSkuList(): List<String> {
		return remoteConfig.getString("sku_sub_list").split(*charArrayOf(), ignoreCase = true)
	}

	fun getSkuToBuySub(): String {
		return remoteConfig.getString("")
	}

	private fun getIapSkuList(): List<String> {
		return remoteConfig.getString("sku_sub_list").split(*charArrayOf(), ignoreCase = true)
	}

	fun getSkuToBuyIap(): String {
		return remoteConfig.getString("")
	}

	/**
	 * The first matching branch wins. An unknown SKU gives null, which handlePurchaseVerification
	 * turns into a PurchaseVerificationException with code 5.
	 */
	fun getProductType(sku: String): ProductType? {
		return when {
			sku == "android.test.purchased" -> ProductType.PRO_IAP
			sku == "test.yearly.v1" -> ProductType.PRO_SUB
			getSkuToBuyIap() == "android.test.purchased" -> ProductType.PRO_IAP
			getSkuToBuySub() == "test.yearly.v1" -> ProductType.PRO_SUB
			sku in getIapSkuList() -> ProductType.PRO_IAP
			sku in getSubSkuList() -> ProductType.PRO_SUB
			else -> null
		}
	}

	/**
	 * Asks the store for the Pro product ([getSkuToBuyIap]) and starts its purchase flow.
	 * [onResult] hears the store's answer: that of the flow, or why there is none (with no store
	 * app the service is unavailable).
	 */
	fun launchPurchase(activity: Activity, onResult: (BillingResult) -> Unit) {
		val params = SkuDetailsParams.newBuilder()
				.setSkusList(listOf(getSkuToBuyIap()))
				.setType(BillingClient.SkuType.INAPP)
				.build()
		// The callback always calls onResult exactly once, whether the query failed, found nothing
		// or launched the flow.
		billingClient.querySkuDetailsAsync(params) { result, skuDetails ->
			val details = skuDetails?.firstOrNull()
			when {
				result.responseCode != BillingClient.BillingResponseCode.OK -> onResult(result)
				// The query can succeed yet return no details; a synthetic ITEM_UNAVAILABLE result
				// reports that case.
				details == null -> onResult(BillingResult.newBuilder()
						.setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
						.setDebugMessage("The store does not offer ${getSkuToBuyIap()}.")
						.build())
				else -> onResult(billingClient.launchBillingFlow(activity,
						BillingFlowParams.newBuilder().setSkuDetails(details).build()))
			}
		}
	}

	/**
	 * With immediately set, the listener gets the current entitlements before it is added, so it
	 * sees a value without waiting for the next change.
	 */
	fun addEntitlementListener(entitlementListener: EntitlementListener, immediately: Boolean = false) {
		if (immediately) {
			entitlementListener.onEntitlementsChanged(entitlements)
		}
		entitlementListeners.add(entitlementListener)
	}

	fun removeEntitlementListener(entitlementListener: EntitlementListener) {
		entitlementListeners.remove(entitlementListener)
	}

	/**
	 * Returns null only when the client is not connected, so updatePurchases leaves its state
	 * untouched. A null query result counts as an empty list.
	 */
	private fun queryAllPurchases(): List<Purchase>? {
		if (!billingClient.isReady) { // billing client is not connected to play store
			return null
		}
		val resultIap = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
		val purchasesIap = resultIap?.purchasesList ?: emptyList()
		val resultSub = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
		val purchasesSub = resultSub?.purchasesList ?: emptyList()
		return purchasesIap + purchasesSub
	}

	/**
	 * Each records emission recomputes entitlements on the io scope and then assigns them back in
	 * the launching context. Assigning may notify listeners, and the warning state is refreshed
	 * afterwards.
	 */
	fun init() {
		billingConnection = BillingConnection(mainViewModel, billingClient) {
			updatePurchases(true)
		}
		purchaseRecords.observeForever { records ->
			launch {
				val newEntitlements = withContext(KotlinUtil.ioScope) { EntitlementsFetcher.fetch(mainViewModel, records) }
				entitlements = newEntitlements
				updateWarningState()
			}
		}
	}

	/**
	 * bought comes from either purchase kind and valid also accepts trial time, but isEnabled
	 * reports only the overridden argument.
	 */
	class Entitlements(
			trialTime: Boolean = false,
			trialUse: Boolean = false,
			purchaseIap: Boolean = false,
			purchaseSub: Boolean = false,
			overridden: Boolean = false,
			boughtPurchaseTypes: List<ProductType> = emptyList(),
			validPurchaseTypes: List<ProductType> = emptyList()
	) {
		val bought = purchaseIap || purchaseSub
		val valid = trialTime || bought
		val enabled = overridden

		fun isEnabled(): Boolean {
			return enabled
		}

		fun isValid(): Boolean {
			return valid
		}
	}

	/**
	 * The check throws IllegalStateException for an acknowledged or non-purchased purchase. The
	 * callback becomes a suspension: OK resumes normally. Any other code resumes with a
	 * PurchaseVerificationException, code 0 when the result requires user action and 6 otherwise.
	 * A disconnect first tries to reconnect, and unexpected codes are logged.
	 */
	suspend fun tryAcknowledgePurchaseSuspend(purchase: Purchase) {
		check(!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
		suspendCancellableCoroutine<Unit> { continuation ->
			val params = AcknowledgePurchaseParams.newBuilder().apply {
				setPurchaseToken(purchase.purchaseToken)
			}.build()

			billingClient.acknowledgePurchase(params, object : AcknowledgePurchaseResponseListener {
				override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
					when (billingResult?.responseCode) {
						BillingClient.BillingResponseCode.OK -> {
							continuation.resume(Unit)
							return
						}
						BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, BillingClient.BillingResponseCode.ERROR -> {
						}
						BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
							billingConnection.tryConnect()
						}
						else -> {
							BRException(billingResult).log()
						}
					}
					continuation.resumeWithException(PurchaseVerificationException(
							if (BRException(billingResult).requiresUserAction()) 0
							else 6, purchase))
				}
			})
		}
	}

	/**
	 * Stores the backend's verification data under the purchase token. A
	 * PurchaseVerificationException is rethrown as is, while any other exception is logged and
	 * wrapped with code 5.
	 */
	private fun handlePurchaseVerification(purchase: Purchase, token: String?, session: SignedPurchaseStore.Session) {
		check(purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
		try {
			val productType = getProductType(purchase.skus[0])

			productType?.toBackendProduct()?.let { skuId ->
				val verificationData = PurchaseVerifier.verify(
						mainViewModel.json,
						mainViewModel.httpClient,
						purchase,
						skuId,
						token,
						session
				)
				dao.updateVerificationData(purchase.purchaseToken, verificationData)
			} ?: throw PurchaseVerificationException(5, purchase)
		} catch (e: PurchaseVerificationException) {
			throw e
		} catch (e: Exception) {
			e.log()
			throw PurchaseVerificationException(5, purchase, e)
		}
	}

	/**
	 * Snapshots purchases on the main thread before switching to io, so the loops work on one
	 * fixed list. The first exception aborts the remaining purchases and reaches
	 * restartVerification.
	 */
	suspend fun verifyAndAcknowledgePurchases() {
		KotlinUtil.checkMainThread()
		val purchases = purchases
		withContext(KotlinUtil.ioScope) {
			val purchasedPurchases = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
			val purchaseTokens = purchasedPurchases.map {
				PurchaseWithToken(it, dao.getVerificationData(it.purchaseToken))
			}

			// Purchases verified earlier but not yet acknowledged by the store.
			val toAcknowledge = purchaseTokens.filter {
				!it.purchase.isAcknowledged && it.token != null
			}

			val toVerify = purchaseTokens.filter {
				isTokenExpired(it.token)
			}
			log("verifyAndAcknowledgePurchases. toAcknowledge: $toAcknowledge, toVerify: $toVerify")

			if (toAcknowledge.isNotEmpty()) {
				withContext(Dispatchers.Main) {
					toAcknowledge.forEach {
						tryAcknowledgePurchaseSuspend(it.purchase)
					}
				}
			}

			if (toVerify.isNotEmpty()) {
				// One signing session serves every verification of this run.
				val signSession = SignedPurchaseStore.initSession(context, mainViewModel.prefs)
				toVerify.forEach {
					handlePurchaseVerification(it.purchase, it.token, signSession)
					tryAcknowledgePurchaseSuspend(it.purchase)
				}
			}

		}
	}

	private fun getPurchaseFlags(purchase: Purchase): Int {
		return (if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) FLAG_PURCHASED else 0) or
				(if (purchase.isAcknowledged) FLAG_ACKNOWLEDGED else 0)
	}

	private fun isSamePurchase(purchase: Purchase, record: PurchaseRecord): Boolean {
		return purchase.purchaseToken == record.purchaseToken
	}

	/**
	 * Anything unreadable, or lacking exp or iat, counts as expired. Example: iat at 0 ms and exp
	 * at 10000 ms give limit 10000 - 10000 * 0.2 = 8000, so the token is refreshed once the
	 * current time reaches 8000.
	 */
	private fun isTokenExpired(token: String?): Boolean {
		if (token == null) return true
		val jwt = try {
			JWT(token)
		} catch (e: java.lang.Exception) {
			return true
		}
		val exp = jwt.expiresAt
		if (exp != null) {
			val iat = jwt.issuedAt
			if (iat != null) {
				// refresh once 80% of the token's lifetime has passed
				val limit = (exp.time - (exp.time - iat.time) * (1 - 0.8)).toLong()
				log("token will be refreshed after " + Date(limit))
				return limit <= System.currentTimeMillis()
			}
		}
		return true
	}

	/**
	 * Only queues the result; the purchase list is read again by updatePurchases, not here.
	 */
	override fun onPurchasesUpdated(billingResult: BillingResult, newPurchases: MutableList<Purchase>?) {
		purchaseChannel.offer(billingResult)
	}

	/**
	 * A purchase with its stored verification data, null when none is stored.
	 */
	class PurchaseWithToken(
			val purchase: Purchase,
			val token: String?
	)

}

/**
 * The next time an activity of the app is resumed ([await]), for example after the user went to
 * the store app to fix a purchase.
 */
class ResumeEvent(context: Context) {
	/**
	 * The cast requires the context's application context to be an Application.
	 */
	private val application = context.applicationContext as Application

	/**
	 * The callback removes itself on the first resume. The isActive check ignores a resume that
	 * arrives after cancellation.
	 */
	suspend fun await() = suspendCancellableCoroutine<Unit> { continuation ->
		val callbacks = object : Application.ActivityLifecycleCallbacks {
			override fun onActivityResumed(activity: Activity) {
				application.unregisterActivityLifecycleCallbacks(this)
				if (continuation.isActive) continuation.resume(Unit)
			}

			override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
			override fun onActivityStarted(activity: Activity) {}
			override fun onActivityPaused(activity: Activity) {}
			override fun onActivityStopped(activity: Activity) {}
			override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
			override fun onActivityDestroyed(activity: Activity) {}
		}
		application.registerActivityLifecycleCallbacks(callbacks)
		// Cancellation also unregisters, so an abandoned wait leaves no callback registered.
		continuation.invokeOnCancellation { application.unregisterActivityLifecycleCallbacks(callbacks) }
	}
}
