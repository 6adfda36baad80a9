package q

import android.webkit.WebView

/**
 * The rewarded ad's web views, by tx id.
 */
object RewardedViewStore {
    val rewardedViews = HashMap<String, WebView>()

    fun remove(txId: String) {
        rewardedViews.remove(txId)
    }
}
