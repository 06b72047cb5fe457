/*
 * Abstract handler whose serve result its route passes back unchanged.
 */
package com.belvomex.capture.service.httpd.handlers;

import fi.iki.elonen.NanoHTTPD;

public abstract class RouteHandler {

    public abstract NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session);
}
