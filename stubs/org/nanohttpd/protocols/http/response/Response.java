// Stand-in for the HTTP server library's Response: wraps a response of the served fi.iki.elonen.NanoHTTPD,
// which sends it.
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

public class Response {

    private final NanoHTTPD.Response served;

    private Response(NanoHTTPD.Response served) {
        this.served = served;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        return new Response(NanoHTTPD.newFixedLengthResponse(status, mimeType, txt));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(NanoHTTPD.newFixedLengthResponse(status, mimeType, data, totalBytes));
    }

    public void addHeader(String name, String value) {
        served.addHeader(name, value);
    }

    /** The wrapped response, handed to the served library (used by org.nanohttpd.protocols.http.NanoHTTPD). */
    public NanoHTTPD.Response getServedResponse() {
        return served;
    }
}
