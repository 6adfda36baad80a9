/*
 * Serves as the WebViewHost that AdropWebBannerView returns from createHost.
 */
package banner

import android.webkit.WebViewClient
import webchrome.BaseWebView
import webhost.WebViewHost

class WebViewCallbackAdapter(webView: BaseWebView) : WebViewHost {
    override fun setWebViewClient(client: WebViewClient) {}

    override fun release() {}
    override fun refresh() {}
}
