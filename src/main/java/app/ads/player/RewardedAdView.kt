/*
 * Shows the rewarded ad's HTML in a transparent WebView with JavaScript on, and exposes a Bridge
 * object to the page under BRIDGE_NAME. Each bridge method hands its call to ServiceLocator's main
 * executor, which runs the matching listener. The setters replace those listeners; until one is
 * set, a call reaches a no-op default and is dropped. A listener is read when the handed-off block
 * runs, not when the page calls.
 */
package app.ads.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebView
import di.ServiceLocator

/**
 * The rewarded ad's page over the video. The page calls the JavaScript interface
 * `AdropRewarded` (click, close, reward, mute), whose calls reach the listeners on the main thread.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class RewardedAdView(context: Context, webData: String) : WebView(context) {
    private var onClickRequested: (String) -> Unit = {}
    private var onCloseRequested: () -> Unit = {}
    private var onRewardRequested: (Int, Int) -> Unit = { _, _ -> }
    private var onMuteRequested: (Boolean) -> Unit = {}

    init {
        setBackgroundColor(Color.TRANSPARENT)
        settings.javaScriptEnabled = true
        // The interface is added before loadDataWithBaseURL because a WebView exposes added
        // interfaces only to pages loaded afterwards.
        addJavascriptInterface(Bridge(), BRIDGE_NAME)
        loadDataWithBaseURL(null, webData, "text/html", "UTF-8", null)
    }

    fun setOnClickRequestedListener(listener: (String) -> Unit) { onClickRequested = listener }
    fun setOnCloseRequestedListener(listener: () -> Unit) { onCloseRequested = listener }
    fun setOnRewardRequestedListener(listener: (Int, Int) -> Unit) { onRewardRequested = listener }
    fun setOnMuteRequestedListener(listener: (Boolean) -> Unit) { onMuteRequested = listener }

    inner class Bridge {
        @JavascriptInterface
        fun click(url: String) = onMain { onClickRequested(url) }

        @JavascriptInterface
        fun close() = onMain { onCloseRequested() }

        @JavascriptInterface
        fun reward(type: Int, amount: Int) = onMain { onRewardRequested(type, amount) }

        @JavascriptInterface
        fun mute(on: Boolean) = onMain { onMuteRequested(on) }

        /**
         * WebView calls JavaScript interface methods on a background thread, so each call is moved
         * to the main thread. On the main looper the executor runs the block inline, which is why
         * tests that call the bridge directly see the result at once.
         */
        private fun onMain(block: () -> Unit) = ServiceLocator.get().mainExecutor.execute { block() }
    }

    companion object {
        const val BRIDGE_NAME = "AdropRewarded"
    }
}
