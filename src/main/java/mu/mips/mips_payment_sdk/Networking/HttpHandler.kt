package mu.mips.mips_payment_sdk.Networking

import java.io.IOException
import java.net.HttpURLConnection

/**
 * The private constructor means only the companion functions are used; no instance can be created.
 */
class HttpHandler private constructor() {

    companion object {

        /**
         * Sends the request and returns the response body, or an error for a failed connection or a
         * status outside 2xx; exactly one of the two is null.
         */
        fun request(data: URLRequest): Pair<String?, Exception?> {
            var connection: HttpURLConnection? = null
            try {
                connection = data.url.openConnection() as HttpURLConnection
                connection.requestMethod = data.method
                data.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (data.body != null) {
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.doOutput = true
                    connection.outputStream.use { it.write(data.body.toByteArray()) }
                }

                val status = connection.responseCode
                if (status !in 200..299) {
                    return Pair(null, IOException("HTTP $status from ${data.url}"))
                }
                return Pair(connection.inputStream.bufferedReader().use { it.readText() }, null)
            } catch (ex: IOException) {
                return Pair(null, ex)
            } finally {
                connection?.disconnect()
            }
        }
    }
}
