// Stand-in for the media player library's TrackSelector: what ExoPlayerFactory takes to choose
// among a source's tracks.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelector {
}
