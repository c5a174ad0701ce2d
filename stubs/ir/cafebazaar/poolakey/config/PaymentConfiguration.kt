// Stand-in for Poolakey's payment configuration (see stubs/ir/cafebazaar/poolakey/Payment.kt).
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(
    val localSecurityCheck: SecurityCheck,
    val showLogs: Boolean = false,
)

sealed class SecurityCheck {
    class Enable(val rsaPublicKey: String) : SecurityCheck()
}
