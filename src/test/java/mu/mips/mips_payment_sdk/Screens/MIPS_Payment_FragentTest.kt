/*
 * Drives MIPS_Payment_Fragent as a host app would: it points MipsNetworkUrls.defaultUrls at a
 * local GatewayStub server, adds the fragment to a FragmentActivity and plays the page's
 * JavaScript alerts through the WebView's chrome client. Success callbacks land in successes only
 * when they arrive on the main thread, and failures counts the failure handler's calls. waitFor
 * idles the main looper so that results posted by background work get to run. The tests expect the
 * first success alert from the order's own page to pick the PaymentMode and every later one to be
 * ignored.
 */
package mu.mips.mips_payment_sdk.Screens

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.Currency
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import mu.mips.mips_payment_sdk.Models.PaymentMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.GatewayStub

@RunWith(RobolectricTestRunner::class)
class MIPS_Payment_FragentTest {
    private val gateway = GatewayStub("merchant", "secret")
    private val successes = CopyOnWriteArrayList<PaymentMode>()
    private var failures = 0
    private lateinit var fragment: MIPS_Payment_Fragent
    private lateinit var host: ActivityController<FragmentActivity>

    @Before
    fun pointAtGateway() {
        // defaultUrls is a shared setting the fragment reads, so it must name this test's server
        // before open creates the fragment.
        MipsNetworkUrls.defaultUrls = MipsNetworkUrls(gateway.paymentUrlGenerator, gateway.paymentConfirmationUrl)
    }

    @After
    fun stopGateway() = gateway.stop()

    @Test
    fun paysThroughAnAlertFromThePaymentPage() {
        val webView = open("order-1")
        // The page loads only after the fragment has fetched its URL from the gateway in the
        // background.
        waitFor { shadowOf(webView).lastLoadedUrl == gateway.paymentPage("order-1") }

        // "success_juice" is expected to give PaymentMode.JUICE.
        alert(webView, gateway.paymentPage("order-1"), "success_juice")

        assertEquals(listOf(PaymentMode.JUICE), successes)
    }

    @Test
    fun forceCheckStatusSucceedsOnceTheOrderIsPaid() {
        val webView = open("order-2")
        waitFor { shadowOf(webView).lastLoadedUrl != null }
        fragment.forceCheckStatus()
        // Gives the unpaid check time to answer; it must not report success.
        Thread.sleep(500)
        assertTrue(successes.isEmpty())

        // Pays the order directly, as the page's Pay button would, so the next check sees
        // "success".
        val connection = URL(gateway.paymentPage("order-2")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        assertEquals(200, connection.responseCode)
        fragment.forceCheckStatus()

        waitFor { successes.isNotEmpty() }
        // A success found by a status check, with no alert naming a mode, is expected to be
        // INSTANT.
        assertEquals(listOf(PaymentMode.INSTANT), successes)
    }

    @Test
    fun ignoresAlertsFromElsewhereAndSuccessesAfterTheFirst() {
        val webView = open("order-3")
        // The page URL is not known yet, so this alert is expected to be ignored.
        alert(webView, gateway.paymentPage("order-3"), "success") // before the page is known
        waitFor { shadowOf(webView).lastLoadedUrl != null }
        // Same path, but another port, so it doesn't match the order's page and is ignored.
        alert(webView, "http://127.0.0.1:1/pay/order-3", "success")
        assertTrue(successes.isEmpty())

        // The upper-case message still gives BANK_TRANSFER; the plain "success" after it is
        // dropped because a success was already reported.
        alert(webView, gateway.paymentPage("order-3"), "SUCCESS_BANK_TRANSFER")
        alert(webView, gateway.paymentPage("order-3"), "success")

        assertEquals(listOf(PaymentMode.BANK_TRANSFER), successes)
    }

    @Test
    fun keepsThePaymentWhenTheScreenRotates() {
        open("order-4")
        // recreate destroys and rebuilds the activity as a rotation does; single() asserts the
        // fragment manager restored exactly one fragment.
        host.recreate()
        val webView = webViewOf(host.get().supportFragmentManager.fragments.single())
        waitFor { shadowOf(webView).lastLoadedUrl == gateway.paymentPage("order-4") }

        alert(webView, gateway.paymentPage("order-4"), "success")
        assertEquals(listOf(PaymentMode.INSTANT), successes)
    }

    @Test
    fun refusedOrderCallsTheFailureHandler() {
        // The gateway refuses an order with an empty id, so the failure handler should run once
        // and no page should load.
        val webView = open("")

        waitFor { failures == 1 }
        assertNull(shadowOf(webView).lastLoadedUrl)
    }

    /** What a host app does: adds the fragment to its activity. Returns the fragment's WebView. */
    private fun open(orderID: String): WebView {
        fragment = MIPS_Payment_Fragent.getInstance(
            MerchantDetails("m1", "salt", "key", "e1", "op1", "oppass"),
            MerchantCredentials("merchant", "secret"),
            Amount(150.5, Currency.MUR),
            orderID,
            // Counts only calls on the main thread, where a host app may touch its views.
            { mode -> if (Looper.myLooper() == Looper.getMainLooper()) successes.add(mode) },
            { failures++ }
        )
        // setup brings the activity to resumed; commitNow adds the fragment at once, so its view
        // exists for webViewOf.
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return webViewOf(fragment)
    }

    /**
     * The fragment's root view is a ViewGroup whose first child is the WebView.
     */
    private fun webViewOf(fragment: Fragment) = (fragment.requireView() as ViewGroup).getChildAt(0) as WebView

    private fun alert(webView: WebView, pageUrl: String, message: String) {
        // Calls the chrome client directly, with no JsResult, as if the page at pageUrl had run
        // alert(message).
        shadowOf(webView).webChromeClient.onJsAlert(webView, pageUrl, message, null)
    }

    /** Runs the main looper until the background work has posted what done() waits for. */
    private fun waitFor(done: () -> Boolean) {
        // Allows 10 seconds; each 10 ms sleep lets background threads progress before idle runs
        // whatever they posted to the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
