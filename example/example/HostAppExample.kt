// An example host app, run under Robolectric against the stand-in ad server; it asserts nothing.
// Run: mvn -B -ntp test -Dtest=HostAppExample -Dsurefire.failIfNoSpecifiedTests=false
package example

import adserver.StandInAdServer
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import app.ads.player.RewardedAdView
import io.adrop.ads.Adrop
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.banner.AdropBannerListener
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.rewardedAd.AdropRewardedAdActivity
import network.AdEventRepository
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import q.RewardedViewStore
import java.time.Duration

/**
 * The banner loads this unit, and run registers an ad for the same id, so the two must match for
 * the banner to receive an ad.
 */
private const val UNIT_ID = "example-banner-unit"
/**
 * The same string goes into the rewarded page's markup and into the media info run registers, so
 * the player finds media with a known length.
 */
private const val VIDEO = "https://cdn.example/rewarded.mp4"

/** The host app's screen: initializes the library, shows a banner, then a rewarded ad. */
class HostActivity : Activity() {
    /**
     * Assigned in onCreate; reading it before the activity is set up throws.
     */
    lateinit var banner: AdropBanner

    /**
     * Adrop.initialize comes before the banner loads: the banner tests show that a load before
     * initialize reports ERROR_CODE_INITIALIZE.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Adrop.initialize(application)
        banner = AdropBanner(this, UNIT_ID)
        banner.listener = object : AdropBannerListener {
            override fun onAdReceived(banner: AdropBanner) = println("banner: onAdReceived")
            override fun onAdFailedToReceive(banner: AdropBanner, errorCode: AdropErrorCode) =
                println("banner: onAdFailedToReceive $errorCode")
            override fun onAdClicked(banner: AdropBanner) = println("banner: onAdClicked")
        }
        setContentView(banner)
        banner.load()
    }

    /**
     * This only starts the activity. The tx id extra is also the key the activity's page is stored
     * under in RewardedViewStore, which run reads back.
     */
    fun showRewardedAd() {
        startActivity(
            Intent(this, AdropRewardedAdActivity::class.java)
                .putExtra("rewarded_unit_id", "example-rewarded-unit")
                .putExtra("rewarded_tx_id", "example-tx")
                .putExtra("rewarded_web_data", "<html><video><source src=\"$VIDEO\"></video></html>")
                .putExtra("rewarded_result_receiver", object : ResultReceiver(null) {
                    // The receiver has no Handler, so onReceiveResult runs directly on whichever
                    // thread sends the result.
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle) =
                        println("rewarded: action ${resultData.getInt("adrop_rewarded_action")}")
                })
        )
    }
}

@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    /**
     * Advances in 50 ms steps, each a real sleep and then an equal move of the main looper's
     * clock, so IO-thread work can finish and post back. For example, 1000 gives 20 steps, and any
     * value under 50 gives none.
     */
    private fun runMainLooper(ms: Long) = repeat((ms / 50).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun run() {
        // The served config: the ad creative is put into the template where the placeholder
        // stands.
        val config = JSONObject().put("template", "<html><body>{{AD}}</body></html>")
            .put("placeholder", "{{AD}}").put("testMode", false)
        val server = StandInAdServer(config).start()
        server.registerAd(UNIT_ID, "example-ad", "<a href=\"https://advertiser.example\">Example ad</a>")
        // This must be set before setup, because onCreate's initialize starts the first request to
        // the server.
        System.setProperty(AdEventRepository.SERVER_URL_PROPERTY, server.url)

        // setup runs onCreate, so initialize and the banner load start here; the loop then gives
        // them about a second.
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        runMainLooper(1000)
        println("banner web view was given: ${shadowOf(host.banner.host).lastLoadDataWithBaseURL?.data}")

        // Registers a 3000 ms length with no preparation delay for the video URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(VIDEO)), ShadowMediaPlayer.MediaInfo(3000, 0))
        host.showRewardedAd()
        // nextStartedActivity is the intent showRewardedAd started; building the activity from it
        // runs the setup that stores the page under example-tx.
        val rewarded = Robolectric.buildActivity(AdropRewardedAdActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // getValue throws if setup stored no page under this tx id.
        val page = RewardedViewStore.rewardedViews.getValue("example-tx")
        // No JavaScript runs here, so the page's reward call is made on its bridge directly.
        (shadowOf(page).getJavascriptInterface(RewardedAdView.BRIDGE_NAME) as RewardedAdView.Bridge).reward(1, 10)
        // 3500 ms outlasts the 3000 ms video.
        runMainLooper(3500)
        println("rewarded page was last asked: ${shadowOf(page).lastEvaluatedJavascript}")
        // Once the video has ended, a back press reports and finishes the activity, as the
        // activity test shows.
        rewarded.onBackPressed()

        // Each recorded event is a track call the library sent.
        server.events.forEach { println("stand-in recorded: $it") }
        server.stop()
    }
}
