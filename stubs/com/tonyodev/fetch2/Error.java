// Stand-in for the download library's Error: why a download or an enqueue failed.
package com.tonyodev.fetch2;

public enum Error {
    /** The server answered with a status outside 2xx. */
    REQUEST_NOT_SUCCESSFUL,
    /** Connecting to or reading from the server timed out. */
    CONNECTION_TIMED_OUT,
    /** Any other I/O failure (no server, broken connection, file not writable). */
    UNKNOWN_IO_ERROR,
    /** A download with the same id is already queued or running. */
    REQUEST_WITH_ID_ALREADY_EXIST,
    /** Anything else (e.g. a url that is not http or https). */
    UNKNOWN
}
