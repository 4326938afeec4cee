/*
 * Checks MainActivity on Robolectric: the first WebView load and its settings, the splash overlay,
 * which URLs the WebViewClient passes to the browser, back-button handling, and the payment result
 * dialog for deep links. The lazy properties start the launcher activity on first use, so tests
 * that only call launch(link) never create it. Timed behaviour is driven by idling the paused main
 * looper, except for the splash image, which must be polled.
 */
package ir.caltatix.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity through these
     * delegates.
     */
    private val activity by lazy { launch().setup().get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.wv) }
    private val overlay by lazy { activity.findViewById<View>(R.id.cl_loading) }
    private val client by lazy { shadowOf(webView).webViewClient }
    /**
     * idleFor runs main-looper tasks due within ms of fake time, and idle(0) runs only the tasks
     * that are already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * This minimal request exercises the non-deprecated overload, and a null url checks that a
     * request without a URI is not overridden.
     */
    private fun request(url: String?) = object : WebResourceRequest {
        override fun getUrl() = url?.let(Uri::parse)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsTheSiteUnderTheSplash() {
        assertEquals(URL_versagasht, shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && useWideViewPort && loadWithOverviewMode)
            assertFalse(allowFileAccess || builtInZoomControls || displayZoomControls)
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
        }
        assertEquals(View.VISIBLE, overlay.visibility)
        // Glide decodes the splash on its own threads and hands it over through the main looper.
        val splash = activity.findViewById<ImageView>(R.id.iv_splash)
        // Polls up to 50 times, 100 ms apart, about five seconds in all, and drains the due looper
        // tasks after each sleep so the decoded image can be set.
        repeat(50) { if (splash.drawable == null) Thread.sleep(100).also { idle(0) } }
        assertNotNull(splash.drawable)
    }

    @Test
    fun firstFinishedPageFadesTheOverlayOutAndLaterOnesLeaveIt() {
        client.onPageFinished(webView, URL_versagasht)
        // The hide is not immediate, so the overlay only disappears within 300 ms of looper time.
        assertEquals(View.VISIBLE, overlay.visibility)
        idle(300)
        assertEquals(View.GONE, overlay.visibility)
        // The overlay is forced visible again to show that a second finished page does not hide
        // it.
        overlay.visibility = View.VISIBLE
        client.onPageFinished(webView, URL_versagasht)
        idle(300)
        assertEquals(View.VISIBLE, overlay.visibility)
    }

    @Suppress("DEPRECATION")
    @Test
    fun bankPagesOpenInTheBrowserAndOthersStayInTheWebView() {
        val bank = "https://pay.example/ChooseBank?id=7"
        assertTrue(client.shouldOverrideUrlLoading(webView, bank))
        assertTrue(client.shouldOverrideUrlLoading(webView, request(bank)))
        // Both overloads above started an ACTION_VIEW intent, so two intents are drained here.
        repeat(2) {
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to bank, intent.action to intent.dataString)
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, URL_versagasht))
        assertFalse(client.shouldOverrideUrlLoading(webView, request(URL_versagasht)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request(null)))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backStepsThroughHistoryThenLeavesOnASecondPressWithinTwoSeconds() {
        shadowOf(webView).pushEntryToHistory(URL_versagasht)
        shadowOf(webView).pushEntryToHistory("$URL_versagasht/next")
        activity.onBackPressed()
        // While there is history, the first press goes back in the WebView and shows no toast.
        assertEquals(1 to 0, shadowOf(webView).goBackInvocations to ShadowToast.shownToastCount())
        activity.onBackPressed()
        assertEquals("برای خروج یکبار دیگر دکمه بازگشت را بزنید.", ShadowToast.getTextOfLatestToast())
        // After 2000 ms the two-second window has lapsed, so the next press shows the toast again
        // instead of finishing.
        idle(2000)
        activity.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun paymentLinkShowsItsResultUntilTapped() {
        // Each link is paired with the view whose click must dismiss its dialog.
        for ((link, text) in listOf("caltatix://pay/1" to R.id.textView3, "caltatix://pay/0" to R.id.textView2)) {
            launch(link).setup()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<TextView>(text).performClick()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun resultShowsOnceAndOtherLinksShowNone() {
        // Pausing and resuming must not show the dialog again, and the other three links show
        // none, so exactly one dialog is shown.
        launch("caltatix://pay/1").setup().pause().resume()
        launch("caltatix://pay/2").setup()
        launch("caltatix://pay/x").setup()
        launch("caltatix://pay").setup()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
