// Stand-in for the media player library's ExoPlayer: the player type whose STATE_ constants
// (inherited from Player) the app compares playback states with.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
}
