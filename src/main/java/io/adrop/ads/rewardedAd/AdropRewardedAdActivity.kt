/*
 * Hosts a full-screen rewarded ad by stacking a video player view and a web overlay, both taken
 * from shared stores keyed by the intent's transaction id or built from the intent's web data.
 * Every report to the caller goes through the intent's ResultReceiver with result code 1001 and an
 * action code in the bundle. Lifecycle callbacks pause and resume playback, audio focus and a
 * one-second RemainingTimeTask timer, and record foreground and background times in activity
 * preferences. The stores outlive the activity, so only dismiss and the back path drop the txId
 * entries, while onDestroy only detaches views and the player listener.
 */
package io.adrop.ads.rewardedAd

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import io.adrop.ads.R
import java.util.Timer
import app.ads.player.ClickListener
import app.ads.player.MuteToggleLambda
import app.ads.player.RemainingTimeTask
import app.ads.player.RewardListener
import app.ads.player.RewardedAdAction
import app.ads.player.RewardedAdView
import app.ads.player.RewardedPlayerListener
import q.RewardedViewStore
import unnamed.PlayerViewStore

/** Full-screen rewarded ad host activity. */
class AdropRewardedAdActivity : AppCompatActivity() {

    /**
     * Key into PlayerViewStore and RewardedViewStore for this ad, read from the intent extras in
     * setupViews.
     */
    var txId = ""
    var volume = 0f
    /**
     * When true, setup and resume rewind the player instead of playing it, and back press is
     * allowed to close the ad.
     */
    @JvmField
    var ended = false

    var audioManager: AudioManager? = null
    /**
     * Kept so abandonAudioFocus releases the same request object on API 26 and above.
     */
    var focusRequest: AudioFocusRequest? = null

    var rewardContainer: ViewGroup? = null
    var resultReceiver: ResultReceiver? = null
    /**
     * Null whenever playback is paused, which is how setup and resume know to start a fresh timer.
     */
    var progressTimer: Timer? = null
    /**
     * Kept so onDestroy can remove it from the stored player, which outlives this activity.
     */
    var playerListener: RewardedPlayerListener? = null

    /**
     * If setup throws, action 3004 is reported (only if the receiver was already read) and the
     * activity closes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setupViews(savedInstanceState)
        } catch (e: Exception) {
            resultReceiver?.send(1001, Bundle().apply {
                putInt("adrop_rewarded_action", 3004)
            })
            finish()
        }
    }

    /**
     * Builds missing views into the stores, adds the stored views to the container, wires overlay
     * callbacks and starts playback; on first creation it also reports the open and resets the
     * timing preferences.
     */
    private fun setupViews(savedInstanceState: Bundle?) {
        // Lock to the current orientation
        requestedOrientation =
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        setContentView(R.layout.activity_adrop_rewarded_ad)
        rewardContainer = findViewById(R.id.rewarded_container)

        // API 33 and above uses the typed getParcelableExtra; older versions fall back to the
        // deprecated untyped form.
        resultReceiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                "rewarded_result_receiver",
                ResultReceiver::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("rewarded_result_receiver")
        }

        val extras = intent.extras
        if (extras != null) {
            val unitId = extras.getString("rewarded_unit_id")
            txId = extras.getString("rewarded_tx_id") ?: ""
            val webData = extras.getString("rewarded_web_data") ?: ""
            // Takes the first source tag's src value, e.g. webData containing <source src="a.mp4">
            // yields a.mp4; with no match no player is built here.
            val videoSourceUrl = Regex("<source\\s+src=\"([^\"]+)\"")
                .find(webData)?.groupValues?.get(1)
            // Without stored views for this txId, they are made from the web data.
            if (videoSourceUrl != null && PlayerViewStore.playerViews[txId] == null) {
                // The player is only prepared here; playing starts in the branch below.
                val player = ExoPlayer.Builder(this).build()
                player.setMediaItem(MediaItem.fromUri(videoSourceUrl))
                player.prepare()
                PlayerViewStore.playerViews[txId] = PlayerView(this).also { it.player = player }
            }
            if (RewardedViewStore.rewardedViews[txId] == null) {
                RewardedViewStore.rewardedViews[txId] = RewardedAdView(this, webData)
            }
        }

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Add player view
        val playerView = PlayerViewStore.playerViews[txId]
        if (playerView != null) {
            rewardContainer?.addView(playerView)
            // Registered before any play call so the listener sees playback from its start.
            val listener = RewardedPlayerListener(playerView, this).also { playerListener = it }
            playerView.player?.addListener(listener)
            val player = playerView.player
            // A finished ad is shown at its first frame without taking audio focus or playing.
            if (ended) {
                player?.seekTo(0)
            } else {
                requestAudioFocus()
                // Start the per-second progress timer
                // Without a player no progress can be reported, so any timer is dropped.
                if (player == null) {
                    progressTimer?.cancel()
                    progressTimer = null
                } else if (progressTimer == null) {
                    // At most one timer: an existing one is kept; zero delay makes the first tick
                    // immediate, then every 1000 ms.
                    progressTimer = Timer().also { t ->
                        t.schedule(RemainingTimeTask(player, this), 0L, 1000L)
                    }
                }
                player?.play()
            }
        }

        // Add rewarded ad view (web overlay)
        val rewardedView = RewardedViewStore.rewardedViews[txId]
        if (rewardedView != null) {
            // Added after the player view so the overlay is drawn on top of the video.
            rewardContainer?.addView(rewardedView)
            rewardedView.setOnClickRequestedListener(ClickListener(this))
            rewardedView.setOnCloseRequestedListener(RewardedAdAction(this))
            rewardedView.setOnRewardRequestedListener(RewardListener(this))
            rewardedView.setOnMuteRequestedListener(MuteToggleLambda(this))
        }

        // Only on first creation, not when recreated from saved state
        if (savedInstanceState == null) {
            // Sends 3003 and then 3000, in that order, only on first creation.
            resultReceiver?.send(1001, Bundle().apply {
                putInt("adrop_rewarded_action", 3003)
            })
            resultReceiver?.send(1001, Bundle().apply {
                putInt("adrop_rewarded_action", 3000)
            })
            // Reset stored foreground and background times
            getPreferences(Context.MODE_PRIVATE).edit().run {
                // Clearing both times makes the next onResume read zeros and set the foreground
                // time to now.
                remove("rewarded_activity_foreground")
                remove("rewarded_activity_background")
                commit()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Shift the foreground time by the time spent in background
        val now = System.currentTimeMillis()
        val fg = getPreferences(Context.MODE_PRIVATE).getLong("rewarded_activity_foreground", 0L)
        val bg = getPreferences(Context.MODE_PRIVATE).getLong("rewarded_activity_background", 0L)
        getPreferences(Context.MODE_PRIVATE).edit().run {
            // Moves the foreground start so foreground time keeps counting across the pause: fg
            // 10000, paused at 25000, resumed at 40000 gives 40000 - 15000 = 25000, so 15000 ms
            // still elapsed.
            putLong("rewarded_activity_foreground", now - (bg - fg))
            remove("rewarded_activity_background")
            commit()
        }

        val player = PlayerViewStore.playerViews[txId]?.player
        if (ended) player?.seekTo(0) else {
            requestAudioFocus()
            // If RemainingTimeTask was cancelled in onPause, recreate it
            if (player == null) {
                progressTimer?.cancel()
                progressTimer = null
            } else if (progressTimer == null) {
                progressTimer = Timer().also { t ->
                    t.schedule(RemainingTimeTask(player, this), 0L, 1000L)
                }
            }
            player?.play()
        }
    }

    override fun onPause() {
        // Focus, timer and playback are stopped first; the nulled timer lets onResume start a new
        // one.
        abandonAudioFocus()
        // Stop remaining time callbacks while paused
        progressTimer?.cancel()
        progressTimer = null
        PlayerViewStore.playerViews[txId]?.player?.pause()
        super.onPause()
        // Track actual pause time
        getPreferences(Context.MODE_PRIVATE).edit().run {
            // Read and cleared by the next onResume to compute the shifted foreground time.
            putLong("rewarded_activity_background", System.currentTimeMillis())
            commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        resultReceiver = null
        // Stored views are detached so a later instance can add them to its own container, since a
        // view can have only one parent.
        rewardContainer?.removeAllViews()
        // The stored player outlives this activity, so its listener on this activity goes.
        playerListener?.let { PlayerViewStore.playerViews[txId]?.player?.removeListener(it) }
    }

    /**
     * No super call, so back is ignored while both views exist and the ad has not ended; otherwise
     * it closes like dismiss.
     */
    override fun onBackPressed() {
        val rewarded = RewardedViewStore.rewardedViews[txId]
        val playerView = PlayerViewStore.playerViews[txId]
        if (ended || rewarded == null || playerView == null) {
            resultReceiver?.send(1001, Bundle().apply {
                putInt("adrop_rewarded_action", 3002)
            })
            finish()
            // Store entries are dropped only on close, so a recreated activity reuses the same
            // player and overlay.
            RewardedViewStore.remove(txId)
            PlayerViewStore.remove(txId)
        }
    }

    /**
     * Asks for transient focus; on API 26 and above a new request is built each call and stored
     * for abandonAudioFocus.
     */
    fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .build()
            audioManager?.requestAudioFocus(focusRequest!!)
        } else {
            // Before API 26 no focus listener is given and the music stream is used.
            @Suppress("DEPRECATION")
            audioManager?.requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            )
        }
    }

    fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If no request was built yet there is nothing to abandon.
            focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            audioManager?.abandonAudioFocus(null)
        }
    }

    /**
     * Closes unconditionally, reporting 3002 and dropping both store entries like the back path.
     */
    fun dismiss() {
        resultReceiver?.send(1001, Bundle().apply {
            putInt("adrop_rewarded_action", 3002)
        })
        finish()
        RewardedViewStore.remove(txId)
        PlayerViewStore.remove(txId)
    }

    /**
     * Reports action 3005 with the reward type and amount in the same bundle.
     */
    fun sendEarnReward(type: Int, amount: Int) {
        resultReceiver?.send(1001, Bundle().apply {
            putInt("adrop_rewarded_action", 3005)
            putInt("adrop_rewarded_earn_type", type)
            putInt("adrop_rewarded_earn_amount", amount)
        })
    }

    /**
     * Reports action 3001 with the URL to open.
     */
    fun sendOpenUrl(url: String) {
        resultReceiver?.send(1001, Bundle().apply {
            putInt(
                "adrop_rewarded_action",
                3001,
            )
            putString("adrop_rewarded_open_url", url)
        })
    }

    companion object {
        var instanceCounter = 0
    }
}
