/*
 * Requests a payment page URL for an order and checks whether an order has been paid, against the
 * MIPS server addresses held in MipsNetworkUrls. Each method puts the merchant's identity fields
 * under "authentify", encodes the map with JSONCoder and posts it with HttpHandler under a Basic
 * Authorization header built from the merchant credentials. It then decodes the JSON reply.
 * Encoding, transport and decoding errors are logged through LogManager and become false or null,
 * so callers get either a result or nothing. No state is kept between calls.
 */
package mu.mips.mips_payment_sdk.Networking

import java.net.URL
import java.util.Base64

import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import mu.mips.mips_payment_sdk.Util.JSONCoder
import mu.mips.mips_payment_sdk.Util.LogManager

/**
 * The private constructor blocks instances, so both operations are called through the companion
 * object.
 */
class NetworkAdaptor private constructor() {

    companion object {

        /**
         * Sends the "get_order_all_data" instruction for one order. The result is true only when
         * the reply's "order_status" equals "success" ignoring case, so "SUCCESS" gives true and
         * "pending" gives false. No try block wraps this method, so exceptions thrown here reach
         * the caller.
         */
        fun checkPaymentStatus(
            mipsNetworkUrl: MipsNetworkUrls,
            merchant: MerchantDetails,
            credentials: MerchantCredentials,
            orderID: String
        ): Boolean {
            val mapData = mapOf(
                "authentify" to
                        mapOf(
                            "id_merchant" to merchant.sIdMerchant,
                            "id_entity" to merchant.id_entity,
                            "id_operator" to merchant.id_operator,
                            "operator_password" to merchant.operator_password
                        ),
                "instruction" to "get_order_all_data",
                "order" to mapOf(
                    "id_order" to orderID
                )
            )

            val (body, encodeError) = JSONCoder.encodeJson(mapData)
            if (encodeError != null) {
                LogManager.shared.error(encodeError.localizedMessage)
                return false
            }

            val data = URLRequest(
                URL(mipsNetworkUrl.paymentConfirmationUrl),
                "POST",
                mapOf(
                    "Authorization" to "Basic ${
                        getBasicAuthWithUsernamePassword(
                            credentials.username,
                            credentials.password
                        )
                    }"
                ), body
            )

            // The `res!!` below assumes HttpHandler returns a response whenever it reports no
            // error.
            val (res, resErr) = HttpHandler.request(data = data)
            if (resErr != null) {
                LogManager.shared.error(resErr.localizedMessage)
                return false
            }

            val (decode, decodeErr) = JSONCoder.decodeJson(res!!)
            if (decodeErr != null) {
                LogManager.shared.error(decodeErr.localizedMessage)
                return false
            }

            // A null decoded object or a null status returns false.
            val response = decode?.getString("order_status") ?: return false
            return response.lowercase() == "success"
        }

        /**
         * Returns the payment page URL, or null on any failure. Unlike checkPaymentStatus,
         * exceptions are caught at the end, logged and turned into null.
         */
        fun getPaymentUrl(
            networkURL: MipsNetworkUrls,
            merchant: MerchantDetails,
            credentials: MerchantCredentials,
            amount: Amount,
            orderID: String
        ): URL? {
            try {
                // The order sends the currency's raw value and the price. The redirection URL is
                // left empty, and the language, request mode and touchpoint are fixed values.
                val mapData = mapOf(
                    "authentify" to
                            mapOf(
                                "id_merchant" to merchant.sIdMerchant,
                                "id_entity" to merchant.id_entity,
                                "id_operator" to merchant.id_operator,
                                "operator_password" to merchant.operator_password
                            ),
                    "order" to mapOf(
                        "id_order" to orderID,
                        "currency" to amount.currency.rawValue,
                        "amount" to amount.price
                    ),

                    "iframe_behavior" to mapOf(
                        "custom_redirection_url" to "",
                        "language" to "EN"
                    ),
                    "request_mode" to "simple",
                    "touchpoint" to "native_app"
                )

                val (body, bodyError) = JSONCoder.encodeJson(mapData)
                if (bodyError != null) {
                    LogManager.shared.error(bodyError.localizedMessage)
                    return null
                }

                val data = URLRequest(
                    URL(networkURL.paymentUrlGenerator),
                    "POST",
                    mapOf(
                        "Authorization" to "Basic ${
                            getBasicAuthWithUsernamePassword(
                                credentials.username,
                                credentials.password
                            )
                        }"
                    ), body
                )

                val (res, err) = HttpHandler.request(data = data)
                if (err != null) {
                    LogManager.shared.error(err.localizedMessage)
                    return null
                }

                val (decode, decodeErr) = JSONCoder.decodeJson(res!!)
                if (decodeErr != null) {
                    LogManager.shared.error(decodeErr.localizedMessage)
                    return null
                }

                val response = decode?.getJSONObject("answer") ?: return null
                val status = response.getString("operation_status") ?: return null

                // This comparison is case-sensitive, unlike the status check above, so "SUCCESS"
                // here yields null.
                if (status != "success") {
                    return null
                }

                // If "payment_zone_data" is not a valid URL, the URL constructor throws and the
                // catch below returns null.
                val urlString = response.getString("payment_zone_data") ?: return null
                return URL(urlString)
            } catch (ex: Exception) {
                LogManager.shared.error(ex.localizedMessage)
                return null
            }
        }

        /**
         * Builds the credential part of HTTP Basic authentication by Base64-encoding the UTF-8
         * bytes of "username:password". For example, username "a" and password "b" give "a:b",
         * which encodes to "YTpi".
         */
        private fun getBasicAuthWithUsernamePassword(username: String, password: String): String {
            val loginString = "$username:$password"
            return Base64.getEncoder().encodeToString(loginString.toByteArray())
        }
    }

}
