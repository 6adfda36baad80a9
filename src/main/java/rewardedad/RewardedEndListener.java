package rewardedad;

import androidx.media3.common.Player;

import io.adrop.ads.rewardedAd.AdropRewardedAdActivity;

public final class RewardedEndListener implements Player.Listener {

    public final AdropRewardedAdActivity activity;

    public RewardedEndListener(AdropRewardedAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        // STATE_ENDED is reported once per playback run: the activity is marked ended and releases
        // audio focus.
        if (playbackState == Player.STATE_ENDED) {
            activity.ended = true;
            activity.abandonAudioFocus();
        }
    }
}
