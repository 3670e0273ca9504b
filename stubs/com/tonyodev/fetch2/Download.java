// Stand-in for the download library's Download: what listeners are told about a download.
package com.tonyodev.fetch2;

public interface Download {

    int getId();

    String getUrl();

    String getFile();
}
