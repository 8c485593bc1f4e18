/*
 * Shows WebViewController as the root of a host activity and reads the Robolectric shadow of its
 * WebView. Literal content is loaded as data and takes priority over a filename, and a filename
 * alone loads from the app's assets. The view client hands link clicks to other apps instead of
 * navigating.
 */
package app.ui.controllers

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.ParkFerndaleApp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.HostActivity

@RunWith(RobolectricTestRunner::class)
class WebViewControllerTest {
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    private fun show(controller: WebViewController): WebView {
        activity.router.setRoot(RouterTransaction.with(controller))
        // Idling runs the root transaction, so the controller's view exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return controller.view!!.findViewById(R.id.webview)
    }

    @Test
    fun contentIsShownAndWinsOverFilename() {
        val web = shadowOf(show(WebViewController.newInstance(content = "<b>rules</b>", filename = "x.html")))
        assertEquals("<b>rules</b>", web.lastLoadDataWithBaseURL.data)
        // When content is given, no URL is loaded, even though a filename is also passed.
        assertNull(web.lastLoadedUrl)
    }

    @Test
    fun filenameLoadsTheAsset() {
        val web = shadowOf(show(WebViewController.newInstance(filename = "x.html")))
        // A bare filename resolves under the Android asset directory.
        assertEquals("file:///android_asset/x.html", web.lastLoadedUrl)
    }

    @Test
    fun linksGoToOtherAppsAndTelOpensTheDialer() {
        val webView = show(WebViewController.newInstance(content = "<a href='tel:123'>call</a>"))
        val client = shadowOf(webView).webViewClient
        val app = shadowOf(activity.application)
        // true means the WebView does not load the address itself; an ACTION_VIEW intent for it is
        // started instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/terms"))
        app.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse("https://example.org/terms"), it.data)
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        // Neither link was loaded inside the WebView.
        assertNull(shadowOf(webView).lastLoadedUrl)
    }
}
