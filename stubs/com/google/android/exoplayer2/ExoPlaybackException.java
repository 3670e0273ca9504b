// Stand-in for the media player library's ExoPlaybackException: the error a player hands to
// Player.EventListener.onPlayerError when a source can't be opened or playback fails.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
