// Stand-in for the two servers the subscription gate calls, whose real hosts don't exist here: the
// trial server (ServerTrialManager) and the subscription-verification server
// (ServerSubscriptionManager). A JDK HttpServer on 127.0.0.1 at a free port; point the system
// properties trial.server.url and subscription.server.url at `url`.
// - Trial side, GET /trial/status/{hash} and POST /trial/start: always refuses, {"status":"expired"}.
//   Nothing here can make it grant a trial.
// - Subscription side, POST /subscription/verify and GET /subscription/status/{hash}: answers
//   unpaid, {"status":"not_found"}, unless a test sets `subscriptionReply` (e.g. to "active").
// Every request is recorded in `hits`.
package com.calvonex.audiotimelineeditor.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class GateServerStandIn {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL of both servers, e.g. http://127.0.0.1:40123 */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Each request as "METHOD /path" (query left off), in arrival order. */
    val hits: MutableList<String> = CopyOnWriteArrayList()

    /**
     * Only tests set this: the subscription side's JSON reply in place of not_found, such as
     * {"status":"active","product_id":…,"expires_at":<ISO-8601>,"server_time":<ISO-8601>}.
     */
    @Volatile internal var subscriptionReply: String? = null

    /**
     * Only tests set these, to make the trial side fail: another HTTP code (the body stays the
     * refusal) or a body that is not JSON. Neither can grant a trial.
     */
    @Volatile internal var trialHttpCode = 200
    @Volatile internal var trialReplyNotJson = false

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        try {
            val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
            hits += route
            exchange.requestBody.readBytes()
            val (code, body) = when {
                route.startsWith("GET /trial/status/") || route == "POST /trial/start" ->
                    trialHttpCode to if (trialReplyNotJson) "<html>trial server busy</html>" else EXPIRED
                route.startsWith("GET /subscription/status/") || route == "POST /subscription/verify" ->
                    200 to (subscriptionReply ?: NOT_FOUND)
                else -> 404 to """{"status":"unknown_route"}"""
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private companion object {
        const val EXPIRED = """{"status":"expired"}"""
        const val NOT_FOUND = """{"status":"not_found"}"""
    }
}
