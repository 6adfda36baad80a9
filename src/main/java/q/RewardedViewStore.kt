package q

import app.ads.player.RewardedAdView

/**
 * The rewarded ad's web views, by tx id.
 */
object RewardedViewStore {
    val rewardedViews = HashMap<String, RewardedAdView>()

    fun remove(txId: String) {
        rewardedViews.remove(txId)
    }
}
