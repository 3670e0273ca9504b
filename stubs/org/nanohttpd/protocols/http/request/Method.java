// Stand-in for the HTTP server library's request Method: the HTTP method of a request
// (the same names as the served fi.iki.elonen.NanoHTTPD.Method it is converted from).
package org.nanohttpd.protocols.http.request;

public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}
