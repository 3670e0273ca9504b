// Stand-in for the media player library's DefaultTrackSelector: takes the default track, which is
// what android.media.MediaPlayer (behind SimpleExoPlayer) plays by itself, so it has nothing to set.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector implements TrackSelector {

    public DefaultTrackSelector() {
    }
}
