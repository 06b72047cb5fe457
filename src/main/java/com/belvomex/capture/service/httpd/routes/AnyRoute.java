/*
 * Route that matches every request, handing each session straight to its handler; a null handler
 * result means no match.
 */
package com.belvomex.capture.service.httpd.routes;

import com.belvomex.capture.service.httpd.handlers.RouteHandler;

import fi.iki.elonen.NanoHTTPD;

public class AnyRoute extends Route {

    private final RouteHandler mHandler;

    public AnyRoute(RouteHandler h) {
        mHandler = h;
    }


    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        return mHandler.serve(session);
    }

}
