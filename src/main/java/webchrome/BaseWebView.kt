package webchrome

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import webhost.WebViewHost

/**
 * A WebView that keeps the host its subclass creates and uses the blank default video poster.
 */
abstract class BaseWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    val webViewHost: WebViewHost = createHost()

    init {
        webChromeClient = DefaultPosterChromeClient()
    }

    abstract fun createHost(): WebViewHost

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        webViewHost.setWebViewClient(client)
    }
}
