// Stand-in for the download library's DownloadBlock: a part of a download fetched on its own.
// The stand-in downloader fetches every file in one stream, so it reports no blocks.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
