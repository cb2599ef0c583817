package mu.mips.mips_payment_sdk.Networking

import java.net.URL

/**
 * One HTTP request for HttpHandler: method is "GET", "POST" and so on; body, when given, is JSON.
 */
class URLRequest(
    val url: URL,
    val method: String,
    val headers: Map<String, String>,
    val body: String?
) {
}
