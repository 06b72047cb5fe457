/*
 * Matches URIs that extend a path prefix by at least one segment, comparing lowercased
 * "/"-separated tokens. It passes the lowercased remainder to its handler as a relative path.
 */
package com.belvomex.capture.service.httpd.routes;

import com.belvomex.capture.service.httpd.handlers.StaticFileRouteHandler;

import fi.iki.elonen.NanoHTTPD;

public class StaticFileRoute extends Route {

    private StaticFileRouteHandler mHandler;

    private String[] mTokens;

    public StaticFileRoute(String matcher, StaticFileRouteHandler h) {
        mTokens = matcher.toLowerCase().split("/");
        mHandler = h;
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        String[] tokens = session.getUri().toLowerCase().split("/");
        // The URI needs more tokens than the prefix. Example: "/capture/v1" splits into 3 tokens,
        // and "/capture/v1/" also gives 3 because split drops trailing empty strings, so neither
        // matches.
        if (mTokens.length >= tokens.length) {
            return null;
        }
        for (int i = 0; i < mTokens.length; ++i) {
            if (!tokens[i].equals(mTokens[i])) {
                return null;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = mTokens.length; i < tokens.length; ++i) {
            sb.append("/");
            sb.append(tokens[i]);
        }

        // Example: "/capture/v1/js/app.js" builds "/js/app.js"; dropping the leading slash gives
        // "js/app.js".
        String file = sb.substring(1);
        return mHandler.serve(session, file);
    }
}
