/*
 * Shows HTML in a WebView under a toolbar. The HTML comes either from a string or from a file in
 * the app's assets, chosen by the keys stored in the controller's args Bundle. The WebView stays
 * invisible until a page finishes loading. Any link the page tries to follow is handed to another
 * app instead of loading in place.
 */
package app.ui.controllers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import base.BaseController
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.ParkFerndaleApp.R
import logging.Logger
import java.io.IOException

class WebViewController : BaseController {

    constructor(args: Bundle) : super(args)

    constructor() : super()

    companion object {
        // Either value may be null and is then left out of the Bundle. If both are given, content
        // wins in onViewCreated. If neither is given, nothing is loaded and the WebView stays
        // invisible.
        fun newInstance(content: String? = null, filename: String? = null): WebViewController {
            val args = Bundle()
            filename?.let {
                args.putString("filename", it)
            }

            content?.let {
                args.putString("content", it)
            }
            // Keeping the inputs in args lets Conductor recreate the controller through the Bundle
            // constructor.
            return WebViewController(args)
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        view.findViewById<WebView>(R.id.webview).run {
            // Hidden so that nothing shows before the content has finished rendering.
            visibility = View.INVISIBLE
            webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The WebView passed here is the same view, and findViewById matches the
                    // view's own id, so this makes it visible.
                    view?.findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                }

                // Returning true stops the WebView from loading every URL the page navigates to.
                // tel: links open the dialer via the controller, and any other scheme opens an
                // ACTION_VIEW intent.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (url.startsWith("tel:")) {
                        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        startActivity(callIntent)
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view.context.startActivity(intent)
                    }

                    return true
                }
            }
            if (args.containsKey("content")) {
                // The base URL is null, and a null content string is loaded as "".
                loadDataWithBaseURL(null, args.getString("content") ?: "", "text/html; charset=utf-8", null, null)
            } else if (args.containsKey("filename")) {
                try {
                    // The filename is taken as a path relative to the app's assets folder.
                    loadUrl("file:///android_asset/${args.getString("filename")}")
                } catch (ex: IOException) {
                    Logger.d(ex)
                }
            }
        }
    }

    override fun getControllerTag() = "webview"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup) =
        inflater.inflate(R.layout.view_web, container, false)!!
}
