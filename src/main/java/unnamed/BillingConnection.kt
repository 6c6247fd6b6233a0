/*
 * Keeps a Play Billing client connected and runs onConnectedBlock each time setup succeeds.
 * Construction starts the first attempt. tryConnect cancels any running attempt, then launches a
 * coroutine in mainViewModel that calls startConnection and waits for onBillingSetupFinished to
 * deliver the result through responseChannel. The attempt is wrapped in
 * KotlinUtil.retryBillingOperation with 10 as its argument. A service disconnect calls tryConnect
 * again.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.BRException
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.log
import dralalio.launcher.util.toReadableString
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class BillingConnection(
    private val mainViewModel: MainViewModel,
    private val billingClient: BillingClient,
    private val onConnectedBlock: () -> Unit
): BillingClientStateListener {
    /**
     * Unlimited capacity lets the callback offer a result without suspending or being refused;
     * each attempt receives one result.
     */
    private val responseChannel: Channel<BillingResult?> = Channel(Channel.UNLIMITED)
    private var connectJob: Job? = null

    init {
        tryConnect()
    }

    fun tryConnect() {
        // Cancelling the previous job keeps only one connect loop waiting on the channel.
        connectJob?.cancel()

        connectJob = mainViewModel.launch {
            KotlinUtil.retryBillingOperation(10) { attempt ->
                Log.debug("Trying to start connection (attempt #$attempt)")
                billingClient.startConnection(this@BillingConnection)
                // Suspends until onBillingSetupFinished sends the setup result.
                val result = responseChannel.receive()
                // 3: billing unavailable, -3: service timeout, -1: service disconnected
                when (result?.responseCode) {
                    // Codes -3 and 3 are only logged and return from the block without throwing;
                    // -1 and unlisted codes throw BRException to retryBillingOperation.
                    0 -> {
                        Log.debug("onConnected")
                        onConnectedBlock()
                    }
                    -3 -> Log.warn(result.toReadableString())
                    3 -> Log.error(result.toReadableString())
                    -1 -> throw BRException(result)
                    else -> {
                        val exception = BRException(result)
                        exception.log()
                        throw exception
                    }
                }

            }
            // Cleared once retryBillingOperation returns.
            connectJob = null
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // offer does not suspend, so it can be called from the billing callback.
        responseChannel.offer(billingResult)
    }

    override fun onBillingServiceDisconnected() {
        Log.warn("onBillingServiceDisconnected")
        // Starts a fresh connect loop and cancels any attempt still running.
        tryConnect()
    }

    companion object
}
