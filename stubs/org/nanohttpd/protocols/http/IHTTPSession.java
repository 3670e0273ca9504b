// Stand-in for the HTTP server library's IHTTPSession: one request as the server received it.
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.request.Method;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IHTTPSession {

    String getUri();

    Method getMethod();

    /** Query (and form) parameters, each with all its values. */
    Map<String, List<String>> getParameters();

    /** Request headers, names in lower case. */
    Map<String, String> getHeaders();

    /**
     * Reads the request body: form fields go into the parameters; a POST body that is not a form goes into
     * files under "postData", a PUT body is saved to a temporary file whose path goes under "content".
     */
    void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException;
}
