// Stand-in for the media player library's DataSource: where media bytes are read from. Only its
// Factory is used, to say how a source's media is requested.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {

        /** The User-Agent sent when the media is fetched over the network. */
        String getUserAgent();
    }
}
