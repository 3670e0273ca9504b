// Stand-in for the media player library's ExoPlayerFactory: makes the SimpleExoPlayer that plays
// through android.media.MediaPlayer. The renderers, track selector and load control have nothing to
// set on that player (see their stand-ins).
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context,
                                                    RenderersFactory renderersFactory,
                                                    TrackSelector trackSelector,
                                                    LoadControl loadControl) {
        return new SimpleExoPlayer(context);
    }
}
