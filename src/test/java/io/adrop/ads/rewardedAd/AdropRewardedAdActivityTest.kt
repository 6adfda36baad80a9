/*
 * Starts AdropRewardedAdActivity from an intent like a host's and collects its reports through a
 * ResultReceiver into received; actions reads each bundle's adrop_rewarded_action. The player and
 * the page are fetched from PlayerViewStore and RewardedViewStore under tx-1. Robolectric shadows
 * expose audio focus, evaluated JavaScript and media length, and the main looper is advanced by
 * hand to drive the countdown and the end of playback.
 */
package io.adrop.ads.rewardedAd

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import app.ads.player.RewardedAdView
import app.ads.player.RewardedPlayerListener
import di.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import q.RewardedViewStore
import testing.idleUntil
import unnamed.PlayerViewStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdropRewardedAdActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val received = mutableListOf<Bundle>()
    private val actions get() = received.map { it.getInt("adrop_rewarded_action") }

    /**
     * The reset in also runs after buildActivity but before setup creates the activity. It clears
     * the service locator and both stores and registers a 10-second video, so each test starts
     * fresh.
     */
    private fun start(video: String = VIDEO) = Robolectric.buildActivity(
        AdropRewardedAdActivity::class.java,
        Intent(app, AdropRewardedAdActivity::class.java)
            .putExtra("rewarded_unit_id", "rewarded-unit")
            .putExtra("rewarded_tx_id", "tx-1")
            .putExtra("rewarded_web_data", "<video><source src=\"$video\"></video>")
            .putExtra("rewarded_result_receiver", object : ResultReceiver(null) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                    received += resultData
                }
            })
    ).also {
        ServiceLocator.instance = null
        PlayerViewStore.remove("tx-1")
        RewardedViewStore.remove("tx-1")
        // Media info is registered only for VIDEO; an activity given any other URL has no media,
        // which failedSetupSends3004 relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(VIDEO)), ShadowMediaPlayer.MediaInfo(10_000, 0))
    }.setup()

    private val player get() = PlayerViewStore.playerViews.getValue("tx-1").player!!
    private val page get() = RewardedViewStore.rewardedViews.getValue("tx-1")
    private val audio get() = shadowOf(app.getSystemService(AudioManager::class.java))
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun startShowsTheVideoUnderThePageAndCountsDown() {
        val activity = start().get()
        // Setup alone produces two reports, 3003 and then 3000, in that order.
        assertEquals(listOf(3003, 3000), actions)
        val container = activity.rewardContainer!!
        assertSame(PlayerViewStore.playerViews["tx-1"], container.getChildAt(0) as PlayerView)
        assertSame(page, container.getChildAt(1) as RewardedAdView)
        assertEquals("<video><source src=\"$VIDEO\"></video>", shadowOf(page).lastLoadDataWithBaseURL.data)
        assertTrue(player.playWhenReady)
        assertNotNull(audio.lastAudioFocusRequest)

        // The page is told the remaining seconds through updateRemainingTime. With a 10-second
        // video it first shows 10; 2.5 seconds later, 10 − 2.5 = 7.5 is shown as 7.
        idleUntil { shadowOf(page).lastEvaluatedJavascript == "updateRemainingTime(10)" }
        mainLooper.idleFor(Duration.ofMillis(2500))
        idleUntil { shadowOf(page).lastEvaluatedJavascript == "updateRemainingTime(7)" }
    }

    @Test
    fun failedSetupSends3004() {
        val activity = start(video = "https://cdn.example/unknown.mp4").get()
        assertEquals(listOf(3004), actions)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageBridgeActions() {
        val activity = start().get()
        val bridge = shadowOf(page).getJavascriptInterface(RewardedAdView.BRIDGE_NAME) as RewardedAdView.Bridge
        bridge.reward(2, 50)
        bridge.click("https://advertiser.example")
        // drop(2) skips the two start reports. Reward and click then add 3005 and 3001, and those
        // same bundles carry the earn type, the amount and the URL.
        assertEquals(listOf(3005, 3001), actions.drop(2))
        assertEquals(2, received[2].getInt("adrop_rewarded_earn_type"))
        assertEquals(50, received[2].getInt("adrop_rewarded_earn_amount"))
        assertEquals("https://advertiser.example", received[3].getString("adrop_rewarded_open_url"))

        bridge.mute(true)
        // mute sets the player volume to 0 and abandons the activity's audio focus request; unmute
        // restores the volume to 1.
        assertEquals(0f, player.volume)
        assertSame(activity.focusRequest, audio.lastAbandonedAudioFocusRequest)
        bridge.mute(false)
        assertEquals(1f, player.volume)

        // close reports 3002, finishes the activity and removes tx-1 from both stores.
        bridge.close()
        assertEquals(3002, actions.last())
        assertTrue(activity.isFinishing)
        assertFalse(PlayerViewStore.playerViews.containsKey("tx-1") || RewardedViewStore.rewardedViews.containsKey("tx-1"))
    }

    @Test
    fun lifecycleDrivesPlaybackAndBack() {
        val controller = start()
        val activity = controller.get()
        // A back press before the video ends is ignored, so the activity keeps running.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        // Pausing stops playback and clears the progress timer; resuming starts both again.
        controller.pause()
        assertFalse(player.playWhenReady)
        assertEquals(null, activity.progressTimer)
        controller.resume()
        assertTrue(player.playWhenReady)
        assertNotNull(activity.progressTimer)

        // When playWhenReady drops because audio focus was lost, the player listener turns it back
        // on.
        player.playWhenReady = false
        RewardedPlayerListener(PlayerViewStore.playerViews.getValue("tx-1"), activity)
            .onPlayWhenReadyChanged(false, Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS)
        assertTrue(player.playWhenReady)

        // Eleven seconds outlast the 10-second video, so ended becomes true.
        mainLooper.idleFor(Duration.ofSeconds(11))
        assertTrue(activity.ended)
        // After the end, a pause and resume rewinds to 0 without playing. Back is now accepted: it
        // reports 3002 and finishes the activity.
        controller.pause().resume()
        mainLooper.idle()
        assertEquals(0L, player.currentPosition)
        assertFalse(player.playWhenReady)
        activity.onBackPressed()
        assertEquals(3002, actions.last())
        assertTrue(activity.isFinishing)
    }

    private companion object {
        const val VIDEO = "https://cdn.example/ad.mp4"
    }
}
