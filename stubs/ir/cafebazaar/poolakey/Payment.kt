// Stand-in for the Cafe Bazaar billing library Poolakey (ir.cafebazaar.poolakey), which no
// registry here serves. It holds only what BazaarSubscriptionManager calls, written from those
// calls. It answers unpaid: connecting succeeds, the subscribed-products query returns the
// purchases held in `subscribedPurchases` (none unless a test adds one), and a purchase flow
// begins and then reports canceled. Callbacks arrive later on the main thread, as from a service.
package ir.cafebazaar.poolakey

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest

class Payment(context: Context, config: PaymentConfiguration) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val callbacks = ConnectionCallback().apply(callback)
        val connection = Connection()
        mainHandler.post {
            if (connection.state == ConnectionState.Disconnected) return@post
            connection.state = ConnectionState.Connected
            callbacks.connectionSucceed()
        }
        return connection
    }

    fun getSubscribedProducts(callback: PurchaseQueryCallback.() -> Unit) {
        val callbacks = PurchaseQueryCallback().apply(callback)
        queryCount++
        val purchases = subscribedPurchases.toList()
        mainHandler.post { callbacks.querySucceed(purchases) }
    }

    fun subscribeProduct(
        observer: ActivityResultRegistry,
        purchaseRequest: PurchaseRequest,
        callback: PurchaseCallback.() -> Unit,
    ) {
        val callbacks = PurchaseCallback().apply(callback)
        mainHandler.post {
            callbacks.purchaseFlowBegan()
            // No payment can be made here: the flow ends as if the user closed it.
            mainHandler.post { callbacks.purchaseCanceled() }
        }
    }

    internal companion object {
        /** Purchases the subscribed-products query returns; empty unless a test adds one. */
        val subscribedPurchases = mutableListOf<PurchaseInfo>()

        /** How many subscribed-products queries were made; tests read it. */
        var queryCount = 0
    }
}

class Connection internal constructor() {
    var state: ConnectionState = ConnectionState.Connecting
        internal set

    fun disconnect() {
        state = ConnectionState.Disconnected
    }
}

sealed class ConnectionState {
    object Connecting : ConnectionState()
    object Connected : ConnectionState()
    object Disconnected : ConnectionState()
}

class ConnectionCallback {
    internal var connectionSucceed: () -> Unit = {}
    internal var connectionFailed: (Throwable) -> Unit = {}
    internal var disconnected: () -> Unit = {}

    fun connectionSucceed(block: () -> Unit) { connectionSucceed = block }
    fun connectionFailed(block: (Throwable) -> Unit) { connectionFailed = block }
    fun disconnected(block: () -> Unit) { disconnected = block }
}

class PurchaseQueryCallback {
    internal var querySucceed: (List<PurchaseInfo>) -> Unit = {}
    internal var queryFailed: (Throwable) -> Unit = {}

    fun querySucceed(block: (List<PurchaseInfo>) -> Unit) { querySucceed = block }
    fun queryFailed(block: (Throwable) -> Unit) { queryFailed = block }
}

class PurchaseCallback {
    internal var purchaseFlowBegan: () -> Unit = {}
    internal var failedToBeginFlow: (Throwable) -> Unit = {}
    internal var purchaseSucceed: (PurchaseInfo) -> Unit = {}
    internal var purchaseCanceled: () -> Unit = {}
    internal var purchaseFailed: (Throwable) -> Unit = {}

    fun purchaseFlowBegan(block: () -> Unit) { purchaseFlowBegan = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) { failedToBeginFlow = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { purchaseSucceed = block }
    fun purchaseCanceled(block: () -> Unit) { purchaseCanceled = block }
    fun purchaseFailed(block: (Throwable) -> Unit) { purchaseFailed = block }
}
