// Stand-in for the media player library's LoadControl: what ExoPlayerFactory takes to decide how much
// media is buffered.
package com.google.android.exoplayer2;

public interface LoadControl {
}
