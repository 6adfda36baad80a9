/*
 * Applies a mute flag on the main executor: muting saves the player's volume on the activity and
 * sets it to zero, unmuting restores it, and audio focus follows each change.
 */
package app.ads.player

import di.ServiceLocator
import io.adrop.ads.rewardedAd.AdropRewardedAdActivity
import unnamed.PlayerViewStore

class MuteToggleLambda(val activity: AdropRewardedAdActivity) : (Boolean) -> Unit {

    /**
     * Mute 상태 변경 시 처리
     *
     * @param mute Mute on/off
     */
    override fun invoke(mute: Boolean) {
        ServiceLocator.get().mainExecutor.execute {
            // Does nothing when no player view is stored under this activity's txId.
            val playerView = PlayerViewStore.playerViews[activity.txId] ?: return@execute
            if (mute) {
                activity.volume = playerView.player?.volume ?: 0F
                playerView.player?.volume = 0F
                activity.abandonAudioFocus()
            } else {
                playerView.player?.volume = activity.volume
                activity.requestAudioFocus()
            }
        }
    }
}
