package app.ads.player

import io.adrop.ads.rewardedAd.AdropRewardedAdActivity

class RewardListener(val activity: AdropRewardedAdActivity) : (Int, Int) -> Unit {

    /**
     * The page granted a reward; the activity reports its type and amount.
     */
    override fun invoke(type: Int, amount: Int) {
        activity.sendEarnReward(type, amount)
    }
}
