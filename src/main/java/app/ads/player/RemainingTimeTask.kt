/*
 * Timer task that, on each tick, works out the whole seconds left in the player on the main
 * executor, passes them to the stored rewarded view's script, and cancels the activity's progress
 * timer at zero.
 */
package app.ads.player

import androidx.media3.common.Player
import di.ServiceLocator
import io.adrop.ads.rewardedAd.AdropRewardedAdActivity
import q.RewardedViewStore
import java.util.TimerTask

class RemainingTimeTask(val player: Player, val activity: AdropRewardedAdActivity) : TimerTask() {

    override fun run() {
        ServiceLocator.get().mainExecutor.execute {
            updateRemainingTime(player, activity)
        }
    }

    /**
     * 광고 재생 중에 남은 시간 업데이트
     *
     */
    private fun updateRemainingTime(player: Player, activity: AdropRewardedAdActivity) {
        // Integer division truncates, so 4500 ms left gives 4 and anything under 1000 ms gives 0.
        val remainingTime = ((player.duration - player.currentPosition) / 1000).toInt()
        RewardedViewStore.rewardedViews[activity.txId]?.evaluateJavascript("updateRemainingTime($remainingTime)") {
            ignoreResult(it)
        }
        activity.progressTimer?.apply {
            if (remainingTime == 0) {
                cancel()
            }
        }
    }

    private fun ignoreResult(result: String?) {
        // do nothing
    }
}
