/*
 * Callable action that dismisses the rewarded ad activity it was built with when invoked.
 */
package app.ads.player

import io.adrop.ads.rewardedAd.AdropRewardedAdActivity

class RewardedAdAction(val activity: AdropRewardedAdActivity) : () -> Unit {

    /**
     * AdropRewardedAdActivity Action 실행
     *
     */
    override fun invoke() {
        activity.dismiss()
    }
}
