package banner

import android.webkit.WebViewClient
import webchrome.AdWebViewClient
import webchrome.BaseWebView
import webhost.WebViewHost

class WebViewCallbackAdapter(webView: BaseWebView) : WebViewHost {
    override fun setWebViewClient(client: WebViewClient) {
        // The cast client is bound but never used, so this call has no effect.
        if (client is AdWebViewClient) {
            val adClient = client
        }
    }

    override fun release() {}
    override fun refresh() {}
}
