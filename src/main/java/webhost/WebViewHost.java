/*
 * Declares operations for refreshing, releasing and setting the WebViewClient of a hosted web
 * view.
 */
package webhost;

import android.webkit.WebViewClient;

public interface WebViewHost {
    void refresh();
    void release();
    void setWebViewClient(WebViewClient webViewClient);
}
