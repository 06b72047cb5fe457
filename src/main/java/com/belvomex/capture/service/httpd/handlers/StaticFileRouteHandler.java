/*
 * Abstract handler that serves a file path extracted by StaticFileRoute.
 */
package com.belvomex.capture.service.httpd.handlers;

import fi.iki.elonen.NanoHTTPD;

public abstract class StaticFileRouteHandler {

    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        // Called without a matched path, it serves the empty path.
        return serve(session, "");
    }

    public abstract NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session, String file);

}
