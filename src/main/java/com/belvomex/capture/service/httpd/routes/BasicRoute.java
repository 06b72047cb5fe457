/*
 * Matches only when the whole request URI equals the route path, ignoring case, because both sides
 * are lowercased. Example: "/Capture/V1/API" matches "/capture/v1/api", but "/capture/v1/api/x"
 * does not.
 */
package com.belvomex.capture.service.httpd.routes;

import com.belvomex.capture.service.httpd.handlers.RouteHandler;

import fi.iki.elonen.NanoHTTPD;

public class BasicRoute extends Route {

    String mRoute;
    RouteHandler mHandler;

    public BasicRoute(String route, RouteHandler handler) {
        mRoute = route.toLowerCase();
        mHandler = handler;
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        if (session.getUri().toLowerCase().equals(mRoute)) {
            return mHandler.serve(session);
        }
        return null;
    }
}
