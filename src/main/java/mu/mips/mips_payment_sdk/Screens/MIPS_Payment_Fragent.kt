/*
 * Runs a payment inside a WebView. A background thread asks NetworkAdaptor for the payment page
 * URL, and the main thread loads it. JavaScript alerts from that page's origin become a success
 * callback with a PaymentMode. forceCheckStatus offers a second route to success by asking the
 * server for the order's status. Both routes post to the main thread, where isSuccessNotified lets
 * only the first success through. A failed URL fetch calls failureHandler instead.
 */
package mu.mips.mips_payment_sdk.Screens

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import java.util.concurrent.Executors

import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import mu.mips.mips_payment_sdk.Models.PaymentMode
import mu.mips.mips_payment_sdk.Networking.NetworkAdaptor

class MIPS_Payment_Fragent : Fragment() {
    private lateinit var webView: WebView
    private lateinit var merchantDetails: MerchantDetails
    private lateinit var credentials: MerchantCredentials
    private lateinit var amount: Amount
    private lateinit var orderID: String
    private val networkUrl = MipsNetworkUrls.defaultUrls

    private lateinit var callback: (PaymentMode) -> Unit
    /**
     * Set once the callback has run, so later success signals are dropped.
     */
    private var isSuccessNotified = false
    private lateinit var failureHandler: () -> Unit
    /**
     * Origin of the loaded page. While it is null, isFromPaymentPage rejects every alert.
     */
    private var paymentPageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fields are set only by getInstance, so keep this instance when the activity is recreated.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true

        // The payment page reports a completed payment through a JavaScript alert
        webView.setWebChromeClient(object : WebChromeClient() {
            // Returning true tells the WebView the alert is handled, so no dialog is shown.
            override fun onJsAlert(view: WebView?, url: String?, alert: String?, result: JsResult?): Boolean {
                if (isFromPaymentPage(url)) {
                    // The comparison is on lowercased text, so 'SUCCESS_JUICE' selects JUICE, and
                    // any other text is ignored.
                    if (alert?.lowercase() == "success") {
                        showSuccessPayment(PaymentMode.INSTANT)
                    }

                    if (alert?.lowercase() == "success_juice") {
                        showSuccessPayment(PaymentMode.JUICE)
                    }

                    if (alert?.lowercase() == "success_bank_transfer") {
                        showSuccessPayment(PaymentMode.BANK_TRANSFER)
                    }
                }

                // Dismisses the alert, or the page's script waits on it for good.
                result?.confirm()
                return true
            }
        })

        val relativeLayout = RelativeLayout(requireContext())
        webView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        relativeLayout.addView(webView)

        // Each new view starts a fresh URL fetch. With the retained instance, a recreated view
        // fetches and loads again.
        startPayment()

        return relativeLayout
    }

    override fun onStart() {
        super.onStart()
    }

    private fun showSuccessPayment(mode: PaymentMode) {
        if (isSuccessNotified) {
            return
        }
        callback(mode)
        isSuccessNotified = true
    }

    private fun showCancelPayment() {
        failureHandler()
    }

    /**
     * Matches the origin only, so path and query are ignored. Uri.getPort gives -1 when no port is
     * written, so an https page with an explicit 443 does not match one without it.
     */
    private fun isFromPaymentPage(pageUrl: String?): Boolean {
        val expected = paymentPageUri ?: return false
        val actual = pageUrl?.let { Uri.parse(it) } ?: return false
        return expected.scheme.equals(actual.scheme, ignoreCase = true) &&
            expected.host.equals(actual.host, ignoreCase = true) &&
            expected.port == actual.port
    }

    /**
     * Reports only INSTANT mode, and a false result leaves no trace. It needs the fields set by
     * getInstance.
     */
    fun forceCheckStatus () {
        // Each call gets a new executor, shut down once its task is queued, so its thread ends
        // with the task even when the task throws.
        this.statusCheckExecutor = Executors.newFixedThreadPool(1)


        statusCheckExecutor.submit {
            val success = NetworkAdaptor.checkPaymentStatus(networkUrl, merchantDetails, credentials, orderID)

            // On the main thread, like the alerts, so only the first success reaches the callback.
            if (success) {
                mainHandler.post { showSuccessPayment(PaymentMode.INSTANT) }
            }
        }
        statusCheckExecutor.shutdown()
    }

    private var urlFetchExecutor = Executors.newFixedThreadPool(1)
    private var  statusCheckExecutor = Executors.newFixedThreadPool(1)
    /**
     * Posts work to the main thread, where the WebView and the callbacks are used.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun startPayment () {
        // Shutting down the previous executor stops new tasks but lets an already queued fetch run
        // to its end.
        urlFetchExecutor.shutdown()
        urlFetchExecutor = Executors.newFixedThreadPool(1)


        urlFetchExecutor.submit {
            val  url = NetworkAdaptor.getPaymentUrl(networkUrl, merchantDetails, credentials, amount, orderID)

            // A null URL loads nothing and calls failureHandler on the main thread.
            if (url != null) {
                mainHandler.post {
                    // Set before loading so that alerts raised by the new page pass
                    // isFromPaymentPage.
                    paymentPageUri = Uri.parse(url.toString())
                    webView.loadUrl(url.toString())
                }
            } else {
                mainHandler.post { showCancelPayment() }
            }
        }
        // Shutdown after submit lets the queued fetch run, then ends the thread.
        urlFetchExecutor.shutdown()
    }

    companion object {
        /**
         * Fills every lateinit field except webView, which onCreateView builds. Call it before the
         * fragment is shown.
         */
        fun getInstance(
            merchantDetails: MerchantDetails,
            credentials: MerchantCredentials,
            amount: Amount,
            orderID: String,
            successCallback: (mode: PaymentMode) -> Unit,
            failureHandler: ()->  Unit
        ): MIPS_Payment_Fragent {

            val frag = MIPS_Payment_Fragent()
            frag.amount = amount
            frag.orderID = orderID
            frag.credentials = credentials
            frag.merchantDetails = merchantDetails
            frag.callback = successCallback
            frag.failureHandler = failureHandler

            return frag
        }
    }
}
