/*
 * Abstract route; a null serve result means not matched.
 */
package com.belvomex.capture.service.httpd.routes;

import fi.iki.elonen.NanoHTTPD;

/**
 * Base route class
 */
public abstract class Route {

    public abstract NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session);

}
