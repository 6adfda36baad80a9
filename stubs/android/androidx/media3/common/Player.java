// Stand-in for androidx.media3 (common), which no reachable registry serves: the members the
// library calls. ExoPlayer in this folder implements it.
package androidx.media3.common;

public interface Player {
    int STATE_ENDED = 4;
    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2;

    interface Listener {
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onPlaybackStateChanged(int playbackState) {}
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void play();

    void pause();

    void seekTo(long positionMs);

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    float getVolume();

    void setVolume(float volume);

    long getDuration();

    long getCurrentPosition();
}
