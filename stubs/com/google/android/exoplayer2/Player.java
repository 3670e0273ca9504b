// Stand-in for the media player library's Player: the playback states and repeat mode the app reads,
// and the listener that SimpleExoPlayer tells about state changes, errors and seeks.
package com.google.android.exoplayer2;

public interface Player {

    /** No source is prepared: before prepare, after stop or after an error. */
    int STATE_IDLE = 1;
    /** A source is being prepared; it can't play yet. */
    int STATE_BUFFERING = 2;
    /** Prepared: plays when playWhenReady is set. */
    int STATE_READY = 3;
    /** Playback reached the end of the source. */
    int STATE_ENDED = 4;

    /** Play the source once. */
    int REPEAT_MODE_OFF = 0;

    /**
     * Hears about the player on the main thread. Every method has an empty body, so a listener
     * overrides only what it needs.
     */
    interface EventListener {

        /** Called whenever playWhenReady or the playback state changes, with both current values. */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        /** Called when the source could not be opened or playback failed; the player is then idle. */
        default void onPlayerError(ExoPlaybackException error) {
        }

        /** Called when the position jumps without playing, i.e. on a seek (reason 1). */
        default void onPositionDiscontinuity(int reason) {
        }
    }
}
