package app.ads.player

import io.adrop.ads.rewardedAd.AdropRewardedAdActivity

class ClickListener(val activity: AdropRewardedAdActivity) : (String) -> Unit {

    /**
     * The page asked to open a URL; the activity reports it.
     */
    override fun invoke(url: String) {
        activity.sendOpenUrl(url)
    }
}
