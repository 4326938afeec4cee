/*
 * Resolves which activity the manifest sends a launcher intent or a browsable deep link to, and
 * drives it under Robolectric so the screen it shows can be printed. launch builds the intent, has
 * the package manager resolve it and returns an activity controller that has not been started, so
 * callers must call setup() before they read any views. When no link system property is set, start
 * runs the plain launcher path.
 */
package ir.caltatix.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The activity that the manifest starts from the launcher, or for [link]. */
internal fun launch(link: String? = null) = (
    if (link.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
).let {
    // With flags 0, resolveActivity returns null when no manifest entry matches the intent, and
    // the !! then fails the run.
    val name = RuntimeEnvironment.getApplication().packageManager.resolveActivity(it, 0)!!.activityInfo.name
    // asSubclass throws if the resolved class does not extend MainActivity, so the controller is
    // typed as MainActivity.
    Robolectric.buildActivity(Class.forName(name).asSubclass(MainActivity::class.java), it)
}

/** Starts the app and prints what it shows: `mvn -q test -Dtest=Launch [-Dlink=caltatix://pay/1]`. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = launch(System.getProperty("link")).setup().get()
        println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.wv)).lastLoadedUrl)
        println("Loading overlay shows: " + (activity.findViewById<View>(R.id.cl_loading).visibility == View.VISIBLE))
        // getLatestDialog is null when no dialog was created, and takeIf skips one that was
        // already dismissed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog: " + (it.findViewById<TextView>(R.id.textView3) ?: it.findViewById(R.id.textView2)).text)
        }
    }
}
