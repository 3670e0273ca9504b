// Stand-in for the media player library's DefaultLoadControl and its Builder. SimpleExoPlayer hands
// playback to android.media.MediaPlayer, which buffers on its own terms, so the buffer durations are
// accepted and not applied.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {

    DefaultLoadControl() {
    }

    public static final class Builder {

        public Builder setBufferDurationsMs(int minBufferMs,
                                            int maxBufferMs,
                                            int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public DefaultLoadControl createDefaultLoadControl() {
            return new DefaultLoadControl();
        }
    }
}
