/*
 * Dispatches an HTTP session to the first route that returns a non-null response, trying routes in
 * the order they were added. If none answers, it uses the optional default route, or else a plain
 * 404.
 */
package com.belvomex.capture.service.httpd;

import com.belvomex.capture.service.httpd.routes.Route;

import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

public class Router {

    List<Route> mRoutes = new ArrayList<>();
    Route mDefaultRoute;

    public Router() {
    }

    public Router(Route defaultRoute) {
        this();
        mDefaultRoute = defaultRoute;
    }

    /**
     * Returns this so that calls can be chained when the router is built.
     */
    public Router addRoute(Route r) {
        mRoutes.add(r);
        return this;
    }


    public NanoHTTPD.Response route(NanoHTTPD.IHTTPSession session) {
        for (Route route : mRoutes) {
            NanoHTTPD.Response res = route.serve(session);
            if (res != null) {
                return res;
            }
        }

        if (mDefaultRoute != null) {
            // The default route's result is returned as is, even when it is null.
            return mDefaultRoute.serve(session);
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "404");
    }


}
