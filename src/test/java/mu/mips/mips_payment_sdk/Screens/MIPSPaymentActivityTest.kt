/*
 * Checks that MIPSPaymentActivity, driven by Robolectric through create, start and resume, lays
 * out exactly one WebView that fills its layout and has JavaScript enabled.
 */
package mu.mips.mips_payment_sdk.Screens

import android.view.ViewGroup
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MIPSPaymentActivityTest {

    @Test
    fun showsOneFullScreenWebViewWithJavaScript() {
        val activity = Robolectric.buildActivity(MIPSPaymentActivity::class.java).setup().get()

        // android.R.id.content holds the activity's content view; its first child is the layout
        // the activity set.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals(1, layout.childCount)
        val webView = layout.getChildAt(0) as WebView
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.layoutParams.height)
        assertTrue(webView.settings.javaScriptEnabled)
    }
}
