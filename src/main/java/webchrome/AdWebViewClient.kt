package webchrome

import android.webkit.WebView
import android.webkit.WebViewClient
import banner.WebViewEventListener

/**
 * Hands each link the page navigates to to the listener instead of loading it in the banner.
 */
class AdWebViewClient : WebViewClient() {
    var listener: WebViewEventListener? = null

    @Deprecated("Also reached from the WebResourceRequest overload")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        listener?.onLinkClicked(url)
        return true
    }
}
