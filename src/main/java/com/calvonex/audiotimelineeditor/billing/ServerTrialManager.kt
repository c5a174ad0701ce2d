/*
 * Tracks a server-controlled trial period for this device and exposes it to Compose as a single
 * state value. Both refresh entry points mark the state busy, hash ANDROID_ID on the IO
 * dispatcher, query the trial server and map its JSON reply to a ServerTrialUiState.
 * refreshOrStart also posts a start request when the server reports not_started. Every active
 * server answer is cached in private SharedPreferences with an elapsed-realtime anchor, and
 * offlineFallback counts down from that cache whenever a step throws.
 */
package com.calvonex.audiotimelineeditor.billing

import android.content.Context
import android.os.SystemClock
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

/**
 * Work runs in the activity's lifecycleScope, so a refresh in flight is cancelled when the
 * activity is destroyed.
 */
class ServerTrialManager(
    private val activity: ComponentActivity
) {
    private val preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each refresh replaces this whole value with the parsed result and busy reset to false, so
     * fields from the previous state are not carried over.
     */
    var state by mutableStateOf(ServerTrialUiState())
        private set

    fun refreshOrStart() {
        // The busy flag makes a second call a no-op until the launched coroutine writes its result
        // back.
        if (state.busy) return
        state = state.copy(
            status = ServerTrialStatus.CHECKING,
            message = "در حال بررسی دوره آزمایشی…",
            busy = true
        )

        activity.lifecycleScope.launch {
            state = withContext(Dispatchers.IO) {
                try {
                    val deviceHash = deviceHash()
                    val first = getStatus(deviceHash)
                    // The start request goes out only when the first status call reports
                    // not_started; any other reply is parsed as is.
                    val json = if (first.optString("status") == "not_started") {
                        startTrial(deviceHash)
                    } else {
                        first
                    }
                    parseState(json, deviceHash, newlyStarted = first.optString("status") == "not_started")
                } catch (_: Throwable) {
                    offlineFallback()
                }
            }.copy(busy = false)
        }
    }

    /**
     * The flag is persisted, but clearCache wipes every key, so after an expiry or a rejected
     * cache the notice is pending again on the next active trial.
     */
    fun acknowledgeActivationNotice() {
        preferences.edit().putBoolean(KEY_ACTIVATION_NOTICE_ACKNOWLEDGED, true).apply()
        state = state.copy(activationNoticePending = false)
    }

    /**
     * This path never starts a trial, so a not_started reply maps to ERROR.
     */
    fun refreshStatus() {
        if (state.busy) return
        state = state.copy(busy = true)
        activity.lifecycleScope.launch {
            state = withContext(Dispatchers.IO) {
                try {
                    val deviceHash = deviceHash()
                    parseState(getStatus(deviceHash), deviceHash, newlyStarted = false)
                } catch (_: Throwable) {
                    offlineFallback()
                }
            }.copy(busy = false)
        }
    }

    /**
     * Produces 64 lowercase hex characters, which go into the URL path unencoded; a blank
     * ANDROID_ID throws so the caller falls back to the cache.
     */
    private fun deviceHash(): String {
        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        if (androidId.isBlank()) throw IllegalStateException("ANDROID_ID is unavailable")
        return MessageDigest.getInstance("SHA-256")
            .digest(androidId.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun getStatus(deviceHash: String): JSONObject = requestJson(
        method = "GET",
        url = "$API_BASE_URL/trial/status/$deviceHash?app_id=${APP_ID.urlEncode()}&trial_mode=${TRIAL_MODE.urlEncode()}"
    )

    private fun startTrial(deviceHash: String): JSONObject = requestJson(
        method = "POST",
        url = "$API_BASE_URL/trial/start",
        body = JSONObject()
            .put("device_hash", deviceHash)
            .put("app_id", APP_ID)
            .put("trial_mode", TRIAL_MODE)
            .toString()
    )

    /**
     * Returns the parsed body for 2xx codes; otherwise it still drains errorStream and then throws
     * with the code, and the connection is disconnected on both paths.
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
            if (body != null) {
                connection.outputStream.bufferedWriter().use { it.write(body) }
            }
            val statusCode = connection.responseCode
            // errorStream can be null, which the safe calls below turn into an empty string.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) error("Trial server returned HTTP $statusCode")
            return JSONObject(responseText)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only an active reply with positive remaining time yields ACTIVE and refreshes the cache;
     * every other outcome clears it, except the unrecognised-status branch, which leaves the cache
     * untouched.
     */
    private fun parseState(
        json: JSONObject,
        deviceHash: String,
        newlyStarted: Boolean = false
    ): ServerTrialUiState {
        return when (json.optString("status")) {
            "active" -> {
                val remainingMs = remainingFromServer(json)
                // Missing or unparseable timestamps also reach this branch, because
                // remainingFromServer returns 0 for them.
                if (remainingMs <= 0L) {
                    clearCache()
                    ServerTrialUiState(
                        status = ServerTrialStatus.EXPIRED,
                        message = "دوره آزمایشی به پایان رسیده است."
                    )
                } else {
                    cacheActiveTrial(deviceHash, remainingMs)
                    ServerTrialUiState(
                        status = ServerTrialStatus.ACTIVE,
                        remainingMs = remainingMs,
                        activationNoticePending = !preferences.getBoolean(
                            KEY_ACTIVATION_NOTICE_ACKNOWLEDGED,
                            false
                        )
                    )
                }
            }
            "expired" -> {
                clearCache()
                ServerTrialUiState(
                    status = ServerTrialStatus.EXPIRED,
                    message = "دوره آزمایشی به پایان رسیده است."
                )
            }
            "not_started" -> {
                clearCache()
                ServerTrialUiState(
                    status = ServerTrialStatus.ERROR,
                    message = "شروع دوره آزمایشی از سرور تأیید نشد. دوباره تلاش کنید."
                )
            }
            else -> ServerTrialUiState(
                status = ServerTrialStatus.ERROR,
                message = "پاسخ دوره آزمایشی از سرور معتبر نبود."
            )
        }
    }

    /**
     * Both ends come from the server's clock, so a wrong device clock does not change the result.
     * For example, server_time 10:00:00Z and trial_expires_at 10:30:00Z give 1,800,000 ms.
     */
    private fun remainingFromServer(json: JSONObject): Long {
        val serverTimeMillis = parseTimestamp(json.optString("server_time"))
        val expiresAtMillis = parseTimestamp(json.optString("trial_expires_at"))
        if (serverTimeMillis == null || expiresAtMillis == null) return 0L
        return (expiresAtMillis - serverTimeMillis).coerceAtLeast(0L)
    }

    private fun parseTimestamp(value: String): Long? {
        if (value.isBlank()) return null
        // Trim fractional seconds to milliseconds so SimpleDateFormat can parse them
        val normalized = value.replace(Regex("(\\.\\d{3})\\d+(?=(?:Z|[+-]\\d{2}:\\d{2})$)"), "$1")
        // The millisecond pattern is tried first and then whole seconds; XXX accepts Z or +hh:mm.
        // Non-lenient parsing rejects out-of-range fields, and null is returned if neither pattern
        // matches.
        return listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        ).firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                }.parse(normalized)?.time
            }.getOrNull()
        }
    }

    /**
     * The anchor is stored together with the remaining time so the fallback can subtract the time
     * elapsed since this answer.
     */
    private fun cacheActiveTrial(deviceHash: String, remainingMs: Long) {
        preferences.edit()
            .putString(KEY_DEVICE_HASH, deviceHash)
            .putLong(KEY_ANCHOR_ELAPSED_MS, SystemClock.elapsedRealtime())
            .putLong(KEY_REMAINING_MS, remainingMs)
            .apply()
    }

    // Uses the last server-confirmed remaining time, counted down against elapsed realtime
    private fun offlineFallback(): ServerTrialUiState {
        val cachedHash = preferences.getString(KEY_DEVICE_HASH, null)
        val anchor = preferences.getLong(KEY_ANCHOR_ELAPSED_MS, -1L)
        val initialRemaining = preferences.getLong(KEY_REMAINING_MS, -1L)
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime restarts at boot, so after a reboot now can be below the anchor and the
        // cache is discarded.
        val hasClockAnchor = cachedHash != null && anchor >= 0L && initialRemaining > 0L && now >= anchor

        if (!hasClockAnchor) {
            clearCache()
            return ServerTrialUiState(
                status = ServerTrialStatus.ERROR,
                message = "ارتباط با سرور دوره آزمایشی برقرار نشد. اینترنت را بررسی کنید."
            )
        }

        // A different or unavailable ANDROID_ID (null here) means the cache was not written for
        // this device state, so the cache is rejected.
        val currentHash = runCatching { deviceHash() }.getOrNull()
        if (currentHash != cachedHash) {
            clearCache()
            return ServerTrialUiState(
                status = ServerTrialStatus.ERROR,
                message = "تأیید دوره آزمایشی بدون اتصال به سرور ممکن نیست."
            )
        }

        // For example, with 1,800,000 ms cached at anchor 5,000,000 and now at 5,600,000, the
        // remaining time is 1,200,000 ms.
        val remaining = initialRemaining - (now - anchor)
        return if (remaining > 0L) {
            ServerTrialUiState(
                status = ServerTrialStatus.ACTIVE,
                remainingMs = remaining,
                activationNoticePending = !preferences.getBoolean(KEY_ACTIVATION_NOTICE_ACKNOWLEDGED, false),
                message = "اتصال سرور در دسترس نیست؛ از تأیید قبلی دوره آزمایشی استفاده می‌شود."
            )
        } else {
            clearCache()
            ServerTrialUiState(
                status = ServerTrialStatus.EXPIRED,
                message = "دوره آزمایشی به پایان رسیده است."
            )
        }
    }

    /**
     * clear() removes every key in this preferences file, the acknowledgement flag included, not
     * just the trial cache.
     */
    private fun clearCache() {
        preferences.edit().clear().apply()
    }

    private fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

    private companion object {
        // This is read on every access, so a changed system property takes effect on the next
        // request.
        val API_BASE_URL: String get() = System.getProperty("trial.server.url", "https://trial-server.example")
        const val APP_ID = "YOUR_APP_ID"
        const val TRIAL_MODE = "production"
        const val PREFS_NAME = "server_trial_cache"
        const val KEY_ACTIVATION_NOTICE_ACKNOWLEDGED = "activation_notice_acknowledged"
        const val KEY_DEVICE_HASH = "device_hash"
        const val KEY_ANCHOR_ELAPSED_MS = "anchor_elapsed_ms"
        const val KEY_REMAINING_MS = "remaining_ms"
        // The value is applied separately to connecting and to each read on the connection.
        const val NETWORK_TIMEOUT_MS = 8000
    }
}
