/*
 * Runs a NanoWSD HTTP and WebSocket server bound to localhost port 18481. Each HTTP request goes
 * to a Router whose three routes are tried in order: a CORS preflight answerer, the exact path
 * /capture/v1/api whose request body is passed to RpcRouter.route, and files under /capture/v1
 * read from the Android assets. serveHttp then adds a wildcard Access-Control-Allow-Origin header.
 * Each WebSocket connection gets its own CaptureWebSocket. It sends text frames through RpcRouter
 * with two listeners that push later notifications back on the same socket, pings every 4 seconds,
 * and detaches the listeners on close. A static counter shared by all sockets thins out ping/pong
 * trace output.
 */
package com.belvomex.capture.service.httpd;

import android.content.Context;
import android.util.Log;

import com.belvomex.capture.service.RpcRouter;
import com.belvomex.capture.service.httpd.handlers.RouteHandler;
import com.belvomex.capture.service.httpd.handlers.StaticFileRouteHandler;
import com.belvomex.capture.service.httpd.routes.AnyRoute;
import com.belvomex.capture.service.httpd.routes.BasicRoute;
import com.belvomex.capture.service.httpd.routes.StaticFileRoute;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import javax.inject.Inject;

/**
 * Web server for Capture RPC
 */
public class CaptureServer extends NanoWSD {

    //====================================================================================================================================
    //===============================================
    // Diagnostics
    //===============================================
    private static final String TAG = "CaptureServer";

    /**
     * Only one ping in every 20 is traced. The counter is static, so every open socket decrements
     * the same value.
     */
    private static final int TIMES_TO_PRINT_PING_PONG = 20;
    private static int mPingPongTraceCounter = TIMES_TO_PRINT_PING_PONG;

    /**
     * Used only to open asset files for the static route.
     */
    Context mContext;
    Router mRouter;

    /**
     * Also read directly by each CaptureWebSocket through its server reference.
     */
    RpcRouter rpcRouter;

    @Inject
    public CaptureServer(Context context, RpcRouter rpcRouter) {
        super("localhost", 18481);

        mContext = context;
        this.rpcRouter = rpcRouter;
        // Order matters: AnyRoute sees every request first but returns null for anything except an
        // OPTIONS preflight, so the other routes still get those requests.
        mRouter = new Router()
                .addRoute(new AnyRoute(new OptionsRouteHandler()))
                .addRoute(new BasicRoute("/capture/v1/api", new CaptureServer.RpcRouteHandler()))
                .addRoute(new StaticFileRoute("/capture/v1", new CaptureServer.StaticFileHandler()));
    }

    //====================================================================================================================================
    //  Handlers
    //====================================================================================================================================


    private class OptionsRouteHandler extends RouteHandler {
        @Override
        public Response serve(IHTTPSession session) {
            Response res = null;
            // A null result tells Router to try the next route; only an OPTIONS request carrying
            // access-control-request-method is answered here.
            switch (session.getMethod()) {
                case OPTIONS:
                    Map<String, String> headers = session.getHeaders();
                    if (headers.containsKey("access-control-request-method")) {
                        res = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain", null, 0L);
                        // Only POST is advertised; Content-Type is the only header allowed, and
                        // only when the client asked about headers.
                        res.addHeader("Access-Control-Allow-Methods", "POST");
                        if (headers.containsKey("access-control-request-headers")) {
                            res.addHeader("Access-Control-Allow-Headers", "Content-Type");
                        }
                    }
                    break;
                default:
                    break;
            }
            return res;
        }
    }

    private class RpcRouteHandler extends RouteHandler {
        @Override
        public Response serve(IHTTPSession s) {
            // An OPTIONS request to the API path without the preflight header falls through to
            // here and gets an empty 200.
            if (s.getMethod() == Method.OPTIONS) {
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain", null, 0L);
            }

            // Requires a content-length header; with none, parseInt(null) throws
            // NumberFormatException.
            int length = Integer.parseInt(s.getHeaders().get("content-length"));
            byte[] buffer = new byte[length];
            try {
                // readFully blocks until exactly length bytes arrive; a stream ending early throws
                // EOFException, which is answered with 400.
                new DataInputStream(s.getInputStream()).readFully(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "400");
            }

            Log.d(TAG, "CaptureRpcHandler calling route on : " + new String(buffer));

            // The body is decoded with the platform default charset, and the router's string
            // becomes the 200 text/plain reply.
            String response = rpcRouter.route(new String(buffer));

            Log.d(TAG, "CaptureRpcHandler returning response : " + response);

            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain", response);
        }
    }

    private class StaticFileHandler extends StaticFileRouteHandler {
        @Override
        public Response serve(IHTTPSession s, String path) {
            InputStream inputStream = null;
            try {
                // The path is relative to the assets root and already lowercased by
                // StaticFileRoute; for example "/capture/v1/index.html" opens asset "index.html".
                inputStream = mContext.getAssets().open(path);
            } catch (IOException e) {
                return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404");
            }

            // Only names ending in ".js" get a JavaScript type; every other file, including CSS or
            // images, is sent as text/html.
            String mimeType = (path.endsWith(".js")) ? "application/javascript" : "text/html";
            return NanoHTTPD.newChunkedResponse(Response.Status.OK, mimeType, inputStream);
        }
    }


    //====================================================================================================================================
    // HTTP Server Members
    //====================================================================================================================================

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        // One CaptureWebSocket is created per handshake, so each connection has its own scheduler
        // and listeners.
        return new CaptureWebSocket(this, handshake);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        // Router never returns null here because, with no default route, an unmatched request gets
        // a 404. The CORS header is therefore added to every response, errors included.
        Response response = mRouter.route(session);
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

    @Override
    public void start() throws IOException {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }


    //===============================================
    // WebSocket
    //===============================================
    private static class CaptureWebSocket extends WebSocket {

        /**
         * A single-thread scheduler used only for this socket's keep-alive pings.
         */
        private final ScheduledExecutorService scheduler;

        private final CaptureServer server;

        public CaptureWebSocket(CaptureServer s, IHTTPSession h) {
            super(h);
            this.server = s;
            this.scheduler = new ScheduledThreadPoolExecutor(1);
        }


        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            // The code != null check makes the fallback text always read "UnknownCloseCode[null]".
            // An empty reason adds no suffix.
            System.out.println("C [" + (initiatedByRemote ? "Remote" : "Self") + "] " + (code != null ? code : ("UnknownCloseCode[" + code + "]"))
                    + (!"".equals(reason) ? ": " + reason : ""));
            // Stops further pings before the listeners are removed, so nothing is scheduled
            // against the closed socket.
            scheduler.shutdownNow();
            // Removes the same two listener instances that onMessage passes to RpcRouter, so
            // pushes stop reaching this socket.
            server.rpcRouter.unsetListener(notificationListener, troyListener);
        }

        /**
         * Forwards each notification as a text frame on this socket; a send failure is only
         * printed.
         */
        private final RpcRouter.NotificationListener notificationListener = new RpcRouter.NotificationListener() {
            @Override
            public void onNotification(String notification) {
                try {
                    send(notification);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        /**
         * Like notificationListener, but for property pushes, sent as text frames.
         */
        private final RpcRouter.NotificationTroyListener troyListener = new RpcRouter.NotificationTroyListener() {
            @Override
            public void onProperty(String property) {
                try {
                    send(property);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };


        @Override
        protected void onException(IOException exception) {
            Log.e(getTag(), "CaptureWebSocket", exception);
            exception.printStackTrace();
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
            try {
                // The reply to each text frame goes back on this socket. Both listeners are handed
                // over with every message so RpcRouter can push later events here.
                send(this.server.rpcRouter.route(message.getTextPayload(), this.notificationListener, this.troyListener));
            } catch (IOException e) {
                Log.e(getTag(), "CaptureWebSocket", e);
            }
        }

        @Override
        protected void onOpen() {
            // The initial delay of 0 sends the first ping at once. Each later ping follows 4
            // seconds after the previous one finishes.
            System.out.println("O Connected");
            // keep-alive ping every 4 seconds
            scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        ping("ping".getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 4, TimeUnit.SECONDS);
        }

        @Override
        protected void debugFrameReceived(WebSocketFrame frame) {
            // Frames other than pongs are always printed. A pong is printed only while the shared
            // counter sits at its reset value of 20.
            if (frame.getOpCode() != WebSocketFrame.OpCode.Pong) {
                System.out.println("R " + frame);
            } else if (getPingPongTraceCounter() == CaptureServer.TIMES_TO_PRINT_PING_PONG) {
                System.out.println("R " + frame);
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
            // Matches the pong that follows the traced ping, because the counter was just reset to
            // 20 when that ping was sent.
            if (getPingPongTraceCounter() == CaptureServer.TIMES_TO_PRINT_PING_PONG) {
                System.out.println("P " + pong);
            }
        }

        @Override
        protected void debugFrameSent(WebSocketFrame frame) {
            // only every TIMES_TO_PRINT_PING_PONG-th ping is traced
            if (frame.getOpCode() == WebSocketFrame.OpCode.Ping) {
                // Example: starting at 20, pings 1 to 19 take the counter down to 1. Ping 20 takes
                // it to 0, which resets it to 20 and prints that ping.
                setPingPongTraceCounter(getPingPongTraceCounter() - 1);
                if (getPingPongTraceCounter() == 0) {
                    setPingPongTraceCounter(TIMES_TO_PRINT_PING_PONG);
                    System.out.println("D " + frame);
                }
            } else {
                System.out.println("D " + frame);
            }

        }


    }


    //=====================================
    //  Debug
    //=====================
    static String getTag() {
        return TAG;
    }

    static int getPingPongTraceCounter() {
        return mPingPongTraceCounter;
    }

    static void setPingPongTraceCounter(int pingPongTraceCounter) {
        mPingPongTraceCounter = pingPongTraceCounter;
    }

}
