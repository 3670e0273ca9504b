// Stand-in for the HTTP server library's NanoHTTPD: a small HTTP server on a local port. The serving is done
// by the served library fi.iki.elonen.NanoHTTPD (org.nanohttpd:nanohttpd 2.3.1): each request it receives is
// handed to handle(session) as an IHTTPSession, and the Response returned is what it sends.
package org.nanohttpd.protocols.http;

import android.util.Log;

import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class NanoHTTPD {

    public static final String MIME_HTML = "text/html";

    private static final String TAG = "NanoHTTPD";

    private final ServedServer server;

    public NanoHTTPD(int port) {
        this.server = new ServedServer(port);
    }

    /** Starts listening on the port (in a background thread). */
    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    /** Called for every request; answers with serve(session). */
    public Response handle(IHTTPSession session) {
        return serve(session);
    }

    /** Answers 404 Not Found unless a subclass serves the request. */
    public Response serve(IHTTPSession session) {
        return Response.newFixedLengthResponse(Status.NOT_FOUND, MIME_HTML, Status.NOT_FOUND.getDescription());
    }

    /** Closes closeable unless it is null; a failure to close is logged. */
    public static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "could not close " + closeable, e);
        }
    }

    /** A request that could not be read (e.g. its body). */
    public static class ResponseException extends Exception {

        public ResponseException(String message, Exception cause) {
            super(message, cause);
        }
    }

    // Inside this subclass the simple names Response, IHTTPSession and ResponseException mean the served
    // library's types, so ours are written out in full.
    private final class ServedServer extends fi.iki.elonen.NanoHTTPD {

        ServedServer(int port) {
            super(port);
        }

        @Override
        public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            org.nanohttpd.protocols.http.response.Response response = handle(new ServedSession(session));
            return response != null ? response.getServedResponse() : null;
        }
    }

    private static final class ServedSession implements IHTTPSession {

        private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

        ServedSession(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        @Override
        public String getUri() {
            return session.getUri();
        }

        @Override
        public Method getMethod() {
            return Method.valueOf(session.getMethod().name());
        }

        @Override
        public Map<String, List<String>> getParameters() {
            return session.getParameters();
        }

        @Override
        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        @Override
        public void parseBody(Map<String, String> files) throws IOException, ResponseException {
            try {
                session.parseBody(files);
            } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
                throw new ResponseException(e.getMessage(), e);
            }
        }
    }
}
