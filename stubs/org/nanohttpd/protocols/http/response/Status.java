// Stand-in for the HTTP server library's response Status: an HTTP status code and its status-line text,
// usable directly by the served fi.iki.elonen.NanoHTTPD as its IStatus.
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD;

public enum Status implements NanoHTTPD.Response.IStatus {
    OK(200, "OK"),
    CREATED(201, "Created"),
    NO_CONTENT(204, "No Content"),
    REDIRECT(301, "Moved Permanently"),
    NOT_MODIFIED(304, "Not Modified"),
    BAD_REQUEST(400, "Bad Request"),
    UNAUTHORIZED(401, "Unauthorized"),
    FORBIDDEN(403, "Forbidden"),
    NOT_FOUND(404, "Not Found"),
    METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
    CONFLICT(409, "Conflict"),
    INTERNAL_ERROR(500, "Internal Server Error"),
    BAD_GATEWAY(502, "Bad Gateway"),
    SERVICE_UNAVAILABLE(503, "Service Unavailable");

    private final int requestStatus;
    private final String reason;

    Status(int requestStatus, String reason) {
        this.requestStatus = requestStatus;
        this.reason = reason;
    }

    /** The status with this code, or null when this enum lacks it. */
    public static Status lookup(int requestStatus) {
        for (Status status : values()) {
            if (status.requestStatus == requestStatus) {
                return status;
            }
        }
        return null;
    }

    @Override
    public int getRequestStatus() {
        return requestStatus;
    }

    /** Code and reason as in the status line, e.g. "404 Not Found". */
    @Override
    public String getDescription() {
        return requestStatus + " " + reason;
    }
}
