/*
 * Checks NetworkAdaptor's two calls against a GatewayStub HTTP server that each test instance
 * starts on a free local port. getPaymentUrl should return the order's payment page.
 * checkPaymentStatus should be true only after that page has been paid, which the pay helper does
 * by posting to it as the page's Pay button would. A wrong password, an empty order id or a
 * stopped server should each give null or false rather than throw.
 */
package mu.mips.mips_payment_sdk.Networking

import java.net.HttpURLConnection
import java.net.URL

import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.Currency
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GatewayStub

@RunWith(RobolectricTestRunner::class)
class NetworkAdaptorTest {
    /**
     * The gateway answers 401 unless the Basic login matches this pair, which the credentials
     * field repeats.
     */
    private val gateway = GatewayStub("merchant", "secret")
    private val urls = MipsNetworkUrls(gateway.paymentUrlGenerator, gateway.paymentConfirmationUrl)
    private val merchant = MerchantDetails("m1", "salt", "key", "e1", "op1", "oppass")
    private val credentials = MerchantCredentials("merchant", "secret")
    private val amount = Amount(150.5, Currency.MUR)

    /**
     * JUnit builds a new instance, and so a new server, for each test; stopping it frees the port.
     */
    @After
    fun stopGateway() = gateway.stop()

    @Test
    fun getPaymentUrlReturnsTheOrdersPaymentPage() {
        val url = NetworkAdaptor.getPaymentUrl(urls, merchant, credentials, amount, "order-1")

        assertEquals(gateway.paymentPage("order-1"), url.toString())
    }

    @Test
    fun checkPaymentStatusIsTrueOnlyOnceThePageIsPaid() {
        // getPaymentUrl registers the order as unpaid, so the gateway reports "pending" rather
        // than "unknown_order".
        NetworkAdaptor.getPaymentUrl(urls, merchant, credentials, amount, "order-2")
        assertFalse(NetworkAdaptor.checkPaymentStatus(urls, merchant, credentials, "order-2"))

        pay(gateway.paymentPage("order-2"))

        assertTrue(NetworkAdaptor.checkPaymentStatus(urls, merchant, credentials, "order-2"))
    }

    @Test
    fun failuresGiveNullAndFalse() {
        val wrongPassword = MerchantCredentials("merchant", "wrong")
        // order-3 is created and paid with the right login, so the false at 221 can only come from
        // the wrong password.
        NetworkAdaptor.getPaymentUrl(urls, merchant, credentials, amount, "order-3")
        pay(gateway.paymentPage("order-3"))
        assertNull(NetworkAdaptor.getPaymentUrl(urls, merchant, wrongPassword, amount, "order-4"))
        assertFalse(NetworkAdaptor.checkPaymentStatus(urls, merchant, wrongPassword, "order-3"))

        // The gateway refuses an order without an id.
        assertNull(NetworkAdaptor.getPaymentUrl(urls, merchant, credentials, amount, ""))

        // With the server stopped the connection fails, and both calls are expected to give null
        // and false.
        gateway.stop()
        assertNull(NetworkAdaptor.getPaymentUrl(urls, merchant, credentials, amount, "order-5"))
        assertFalse(NetworkAdaptor.checkPaymentStatus(urls, merchant, credentials, "order-3"))
    }

    /** What the page's Pay button does. */
    private fun pay(page: String) {
        val connection = URL(page).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // The page answers 200 only for an order the gateway knows; an unknown one gets 404.
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }
}
