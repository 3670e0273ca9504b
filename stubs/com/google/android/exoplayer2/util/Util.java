// Stand-in for the media player library's Util: the Android API level the app runs on.
package com.google.android.exoplayer2.util;

import android.os.Build;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }
}
