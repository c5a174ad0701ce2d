// Stand-in for Poolakey's purchase entity (see stubs/ir/cafebazaar/poolakey/Payment.kt).
package ir.cafebazaar.poolakey.entity

data class PurchaseInfo(
    val purchaseToken: String,
    val productId: String,
    val packageName: String,
    val purchaseState: PurchaseState,
)

enum class PurchaseState { PURCHASED, REFUNDED }
