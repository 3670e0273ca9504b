// Stand-in for the media player library's RenderersFactory: what ExoPlayerFactory takes to decide
// how media is rendered.
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
