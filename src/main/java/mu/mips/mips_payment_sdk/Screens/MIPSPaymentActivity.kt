/*
 * Shows a full-screen WebView with JavaScript enabled, built in code rather than from a layout
 * resource, placed inside a RelativeLayout that becomes the activity's content.
 */
package mu.mips.mips_payment_sdk.Screens

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

class MIPSPaymentActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val  webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()

        val view = RelativeLayout(this)
        webView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        view.addView(webView)

        setContentView(view)
    }

    public override fun onStart() {
        super.onStart()
    }
}
