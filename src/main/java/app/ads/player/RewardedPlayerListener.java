/*
 * Watches a media3 player for a rewarded ad screen: it resumes playback after an audio-focus pause
 * and, once playback ends, sets the activity's ended flag and abandons audio focus.
 */
package app.ads.player;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import io.adrop.ads.rewardedAd.AdropRewardedAdActivity;

public final class RewardedPlayerListener implements Player.Listener {

  public final PlayerView playerView;
  public final AdropRewardedAdActivity rewardedAdActivity;

  public RewardedPlayerListener(PlayerView playerView, AdropRewardedAdActivity rewardedAdActivity) {
    this.playerView = playerView;
    this.rewardedAdActivity = rewardedAdActivity;
  }

  @Override public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);

    // Keep the ad playing when playback was paused because audio focus was lost.
    if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS && !playWhenReady) {
      // The player is looked up from the view when the event fires, and it may be null if the view
      // has none attached.
      Player player = playerView.getPlayer();
      if (player != null) {
        player.setPlayWhenReady(true);
      }
    }
  }

  @Override public final void onPlaybackStateChanged(int playbackState) {
    Player.Listener.super.onPlaybackStateChanged(playbackState);
    // Other states, such as buffering, ready and idle, leave the activity untouched.
    if (playbackState == Player.STATE_ENDED) {
      rewardedAdActivity.ended = true;
      rewardedAdActivity.abandonAudioFocus();
    }
  }
}
