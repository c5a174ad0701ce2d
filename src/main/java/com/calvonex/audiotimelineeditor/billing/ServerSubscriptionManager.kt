/*
 * Checks a subscription against a remote HTTP server and exposes the result as Compose-observable
 * state. verify and refreshStatus each mark the state busy and start a coroutine on the activity's
 * lifecycle scope. Inside it, work on Dispatchers.IO hashes ANDROID_ID, sends JSON through
 * requestJson and maps the reply with parseState. Any exception along that path becomes an ERROR
 * state, and busy is cleared afterwards. The busy flag is the only guard against overlapping
 * requests, so a call made while one is running returns without effect.
 */
package com.calvonex.audiotimelineeditor.billing

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ServerSubscriptionManager(private val activity: ComponentActivity) {

    /**
     * The state is replaced as a whole object rather than mutated, so Compose observes each
     * change, and only this class can assign it.
     */
    var state by mutableStateOf(ServerSubscriptionUiState())
        private set

    fun verify(productId: String, purchaseToken: String) {
        // Blank inputs also return early, leaving the state untouched with no message shown.
        if (state.busy) return
        if (productId.isBlank() || purchaseToken.isBlank()) return
        // A fresh object rather than a copy, so any earlier remainingMs or message is dropped.
        state = ServerSubscriptionUiState(
            status = ServerSubscriptionStatus.CHECKING,
            busy = true,
            message = "در حال تأیید اشتراک با سرور…",
            productId = productId
        )
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val hash = deviceHash()
                    parseState(postVerify(hash, productId, purchaseToken))
                }.getOrElse {
                    ServerSubscriptionUiState(
                        status = ServerSubscriptionStatus.ERROR,
                        message = "تأیید سروری اشتراک موقتاً در دسترس نیست.",
                        productId = productId
                    )
                }
            }
            // This runs after withContext returns, so the write happens on the lifecycle scope's
            // dispatcher. busy is forced false for both the success and the error result.
            state = result.copy(busy = false)
        }
    }

    fun refreshStatus() {
        if (state.busy) return
        // Captured before the request so that a status reply without product_id can fall back to
        // the last known product.
        val productId = state.productId
        // copy keeps the previous remainingMs while the check runs.
        state = state.copy(
            status = ServerSubscriptionStatus.CHECKING,
            busy = true,
            message = "در حال به‌روزرسانی وضعیت اشتراک…"
        )
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    parseState(getStatus(deviceHash()), productId)
                }.getOrElse {
                    ServerSubscriptionUiState(
                        status = ServerSubscriptionStatus.ERROR,
                        message = "به‌روزرسانی سروری اشتراک موقتاً در دسترس نیست.",
                        productId = productId
                    )
                }
            }
            state = result.copy(busy = false)
        }
    }

    /**
     * Throws when ANDROID_ID is blank or missing, and the callers' runCatching turns that into the
     * ERROR state. Each digest byte becomes two lowercase hex characters, so the hash is 64
     * characters long.
     */
    private fun deviceHash(): String {
        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
        if (androidId.isBlank()) throw IllegalStateException("ANDROID_ID is unavailable")
        return MessageDigest.getInstance("SHA-256")
            .digest(androidId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun postVerify(deviceHash: String, productId: String, purchaseToken: String): JSONObject =
        requestJson(
            method = "POST",
            url = "$API_BASE_URL/subscription/verify",
            body = JSONObject()
                .put("device_hash", deviceHash)
                .put("app_id", APP_ID)
                .put("product_id", productId)
                .put("purchase_token", purchaseToken)
                .toString()
        )

    /**
     * The hex hash is safe in the path as is, while APP_ID is URL-encoded for the query string.
     */
    private fun getStatus(deviceHash: String): JSONObject {
        val encodedAppId = URLEncoder.encode(APP_ID, "UTF-8")
        return requestJson(
            method = "GET",
            url = "$API_BASE_URL/subscription/status/$deviceHash?app_id=$encodedAppId"
        )
    }

    /**
     * This call blocks, so it must run off the main thread, as both callers ensure through
     * Dispatchers.IO.
     */
    private fun requestJson(method: String, url: String, body: String? = null): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            // The body has to be written before responseCode is read, because reading responseCode
            // sends the request.
            if (body != null) connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }
            val responseCode = connection.responseCode
            // errorStream can be null, which leaves text empty. A 2xx reply whose body is empty or
            // not JSON makes JSONObject throw.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (responseCode !in 200..299) {
                throw IllegalStateException("Subscription server returned HTTP $responseCode")
            }
            return JSONObject(text)
        } finally {
            // Runs on both return and exception.
            connection.disconnect()
        }
    }

    private fun parseState(json: JSONObject, fallbackProductId: String? = null): ServerSubscriptionUiState {
        // A non-blank product_id from the server wins, otherwise the fallback is used, and the
        // result is null when both are blank.
        val productId = json.optString("product_id").ifBlank { fallbackProductId.orEmpty() }.takeIf { it.isNotBlank() }
        return when (json.optString("status")) {
            "active" -> {
                val remaining = remainingFromServer(json)
                // A null remaining value, from a missing or unparsable timestamp, still counts as
                // ACTIVE without remainingMs. remainingFromServer never returns a negative value,
                // so this branch means exactly zero.
                if (remaining != null && remaining <= 0L) {
                    ServerSubscriptionUiState(
                        status = ServerSubscriptionStatus.INACTIVE,
                        message = "اشتراک به پایان رسیده است.",
                        productId = productId
                    )
                } else {
                    ServerSubscriptionUiState(
                        status = ServerSubscriptionStatus.ACTIVE,
                        productId = productId,
                        remainingMs = remaining
                    )
                }
            }
            "expired", "canceled", "not_found", "invalid" ->
                ServerSubscriptionUiState(
                    status = ServerSubscriptionStatus.INACTIVE,
                    message = "اشتراک معتبر فعالی روی سرور ثبت نشده است.",
                    productId = productId
                )
            "not_configured" -> ServerSubscriptionUiState(
                status = ServerSubscriptionStatus.NOT_CONFIGURED,
                message = "تأیید سروری بازار پس از فعال‌شدن API برنامه تکمیل می‌شود.",
                productId = productId
            )
            else -> ServerSubscriptionUiState(
                status = ServerSubscriptionStatus.ERROR,
                message = "پاسخ وضعیت اشتراک از سرور معتبر نبود.",
                productId = productId
            )
        }
    }

    private fun remainingFromServer(json: JSONObject): Long? {
        val expiresAt = parseTimestamp(json.optString("expires_at")) ?: return null
        val serverNow = parseTimestamp(json.optString("server_time")) ?: return null
        // Both instants come from the reply, so the device clock plays no part. For example,
        // expires_at 10:00:05Z minus server_time 10:00:00Z gives 5000, and a past expiry clamps to
        // 0.
        return (expiresAt - serverNow).coerceAtLeast(0L)
    }

    private fun parseTimestamp(value: String): Long? {
        if (value.isBlank()) return null
        // SimpleDateFormat's SSS pattern only takes milliseconds, so extra
        // fraction digits are trimmed before parsing.
        val normalized = value.replace(Regex("(\\.\\d{3})\\d+(?=(?:Z|[+-]\\d{2}:\\d{2})$)"), "$1")
        for (pattern in listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        )) {
            // Strict parsing is tried with the millisecond pattern first, then with whole seconds.
            // A failure in either attempt is swallowed, so the method yields null only when
            // neither pattern matches.
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(normalized)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    private companion object {
        /**
         * A getter, so the system property is read again on every request and can change while the
         * app runs.
         */
        val API_BASE_URL: String get() = System.getProperty("subscription.server.url", "https://api.subscription-server.example")
        const val APP_ID = "YOUR_APP_ID"
        /**
         * Applied separately to connect and to read, each lasting 8 seconds.
         */
        const val NETWORK_TIMEOUT_MS = 8000
    }
}
