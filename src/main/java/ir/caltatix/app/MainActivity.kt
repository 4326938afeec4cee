/*
 * Hosts a remote web app in a full-screen WebView, with a splash image and a loading overlay that
 * fades out once the first page finishes. Any navigation whose URL contains "ChooseBank" is handed
 * to an external viewer through an ACTION_VIEW intent. The payment result comes back as the data
 * URI of the intent that launched the activity, and onResume reads it once to show a success or
 * failure dialog. Back presses walk the WebView history first and close the activity only after a
 * second press within two seconds; three boolean fields carry this state between callbacks.
 */
package ir.caltatix.app

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide

/**
 * Start page, loaded once by setupWebView; every later page comes from navigation inside the
 * WebView.
 */
internal const val URL_versagasht = "https://online.travelbooking.example/gds/app"

class MainActivity : AppCompatActivity() {
    /**
     * True only during the 2000 ms window after a back press at the start of history; a delayed
     * task clears it.
     */
    private var doubleBackClick = false
    /**
     * Keeps later onResume calls, such as returning from the background, from showing the dialog
     * again for the same launch intent.
     */
    private var paymentMessageShowed = false
    /**
     * Lets onPageFinished hide the loading overlay for the first finished page only.
     */
    private var isFirst = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        Glide.with(this).load(R.drawable.splash).centerCrop().into(findViewById<ImageView>(R.id.iv_splash))
        setupWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        findViewById<WebView>(R.id.wv).webChromeClient = object : WebChromeClient() {}
        findViewById<WebView>(R.id.wv).webViewClient = object : WebViewClient() {

            // Bank selection pages are opened outside the app
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // url.toString() turns a null url into "null", so a null url reaches the super
                // call instead of throwing.
                return if (url.toString().contains("ChooseBank")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    true
                } else {
                    // The default returns false, so the WebView loads the page itself.
                    super.shouldOverrideUrlLoading(view, url)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request or url returns false, leaving the load to the WebView.
                return if (request?.url == null) {
                    false
                } else if (request.url.toString().contains("ChooseBank")) {
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    startActivity(intent)
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // onPageFinished fires for every page and redirect, so without this flag setGone
                // would run on each of them.
                if (isFirst) {
                    setGone(findViewById<ConstraintLayout>(R.id.cl_loading))
                    isFirst = false
                }
            }

        }

        val wvSettings: WebSettings = findViewById<WebView>(R.id.wv).settings
        wvSettings.useWideViewPort = true
        wvSettings.loadWithOverviewMode = true
        wvSettings.allowFileAccess = false
        wvSettings.builtInZoomControls = false
        wvSettings.displayZoomControls = false
        wvSettings.javaScriptEnabled = true
        wvSettings.setAppCacheEnabled(false)
        // With LOAD_NO_CACHE, every page is fetched from the network rather than from a local
        // copy.
        wvSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        findViewById<WebView>(R.id.wv).loadUrl(URL_versagasht)
    }

    override fun onBackPressed() {
        // History comes first: after three in-app pages, two presses go back before the exit logic
        // is reached.
        if (findViewById<WebView>(R.id.wv).canGoBack()) {
            findViewById<WebView>(R.id.wv).goBack()
        } else {
            if (doubleBackClick) {
                super.onBackPressed()
                return
            }
            // The first press arms the flag and shows a long toast; a second press within 2000 ms
            // reaches super.onBackPressed and finishes the activity.
            this.doubleBackClick = true
            Toast.makeText(this, "برای خروج یکبار دیگر دکمه بازگشت را بزنید.", Toast.LENGTH_LONG).show()
            Handler().postDelayed({ doubleBackClick = false }, 2000)
        }
    }

    override fun onResume() {
        super.onResume()
        if (paymentMessageShowed) return
        // Payment result link: first path segment is 1 on success, 0 on failure
        if (intent.data?.pathSegments != null && intent.data!!.pathSegments.size > 0) {
            // toIntOrNull maps non-numeric segments to null, which matches neither branch: "/1/x"
            // shows success, while "/abc" shows nothing.
            when (intent.data!!.pathSegments[0].toIntOrNull()) {
                1 -> {
                    val dialog = Dialog(this)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.success)
                    dialog.window?.let {
                        // A full-width window with a transparent background shows the layout
                        // centered without the default dialog frame.
                        it.setLayout(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT
                        )
                        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        it.setGravity(Gravity.CENTER)
                    }
                    // Tapping this view is the only dismiss action wired here.
                    dialog.findViewById<TextView>(R.id.textView3).setOnClickListener {
                        dialog.dismiss()
                    }
                    dialog.show()
                }
                0 -> {
                    val dialog = Dialog(this)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.failure)
                    dialog.window?.let {
                        it.setLayout(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT
                        )
                        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        it.setGravity(Gravity.CENTER)
                    }
                    dialog.findViewById<TextView>(R.id.textView2).setOnClickListener {
                        dialog.dismiss()
                    }
                    dialog.show()
                }
            }
            // Set for any first segment, including values other than 1 or 0 that show no dialog.
            paymentMessageShowed = true
        }
    }

    /**
     * Fades the view to fully transparent over 300 ms, then sets it GONE so it no longer takes
     * space or touches; runOnUiThread lets callers invoke it from any thread.
     */
    private fun setGone(view: View) {
        runOnUiThread {
            view.animate().alpha(0.0f).setDuration(300).withEndAction {
                view.visibility = View.GONE
                view.clearAnimation()
            }
        }
    }
}
