/*
 * Stand-in for the payment gateway, which can't be reached from here: a small HTTP server on
 * 127.0.0.1 (a free port), started by the tests. It keeps one merchant's login and its orders in
 * memory, hands out a payment page for each order, and reports whether the order has been paid there.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class GatewayStub(username: String, password: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val authorization = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
    private val paidByOrder = ConcurrentHashMap<String, Boolean>()

    private val address = "http://127.0.0.1:${server.address.port}"
    val paymentUrlGenerator = "$address/payment_url"
    val paymentConfirmationUrl = "$address/confirmation"

    init {
        server.createContext("/payment_url") { exchange -> answerJson(exchange, ::createOrder) }
        server.createContext("/confirmation") { exchange ->
            answerJson(exchange) { request ->
                val paid = paidByOrder[request.optJSONObject("order")?.optString("id_order")]
                val status = when (paid) { true -> "success"; false -> "pending"; null -> "unknown_order" }
                if (request.optString("instruction") == "get_order_all_data") JSONObject().put("order_status", status) else null
            }
        }
        server.createContext("/pay/") { exchange -> payPage(exchange) }
        server.start()
    }

    fun paymentPage(orderID: String) = "$address/pay/$orderID"

    fun stop() = server.stop(0)

    private fun createOrder(request: JSONObject): JSONObject {
        val order = request.optJSONObject("order")
        val orderID = order?.optString("id_order").orEmpty()
        val answer = JSONObject()
        if (orderID.isEmpty() || order?.has("amount") != true) {
            answer.put("operation_status", "fail")
        } else {
            paidByOrder[orderID] = false
            answer.put("operation_status", "success").put("payment_zone_data", paymentPage(orderID))
        }
        return JSONObject().put("answer", answer)
    }

    /** The payer's page: GET shows a Pay button, whose POST marks the order paid and alerts "success". */
    private fun payPage(exchange: HttpExchange) {
        val orderID = exchange.requestURI.path.removePrefix("/pay/")
        val html = when {
            !paidByOrder.containsKey(orderID) -> return respond(exchange, 404, "no such order", "text/plain")
            exchange.requestMethod == "POST" -> {
                paidByOrder[orderID] = true
                "<script>alert(\"success\")</script>"
            }
            else -> "<form method=\"post\"><button>Pay</button></form>"
        }
        respond(exchange, 200, "<html><body>$html</body></html>", "text/html")
    }

    /** Checks the merchant's login, then answers the request's JSON body with handle's (null: 400). */
    private fun answerJson(exchange: HttpExchange, handle: (JSONObject) -> JSONObject?) {
        if (exchange.requestHeaders.getFirst("Authorization") != authorization) {
            return respond(exchange, 401, "{}", "application/json")
        }
        val answer = handle(JSONObject(exchange.requestBody.bufferedReader().readText()))
        respond(exchange, if (answer == null) 400 else 200, (answer ?: JSONObject()).toString(), "application/json")
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
