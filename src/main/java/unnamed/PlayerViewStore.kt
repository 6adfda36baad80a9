package unnamed

import androidx.media3.ui.PlayerView

/**
 * The rewarded ad's player views, by tx id.
 */
object PlayerViewStore {
    val playerViews = HashMap<String, PlayerView>()

    fun remove(txId: String) {
        playerViews.remove(txId)
    }
}
