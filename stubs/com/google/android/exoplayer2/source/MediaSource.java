// Stand-in for the media player library's MediaSource: the media a player prepares, i.e. its Uri
// and how its bytes are requested.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSource {

    Uri getUri();

    DataSource.Factory getDataSourceFactory();
}
