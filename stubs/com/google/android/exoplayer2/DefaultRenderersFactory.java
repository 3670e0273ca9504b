// Stand-in for the media player library's DefaultRenderersFactory: the platform's own decoders and
// audio output, which is what android.media.MediaPlayer (behind SimpleExoPlayer) always uses, so it
// has nothing to configure.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
