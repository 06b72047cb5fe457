package com.belvomex.capture.service.httpd;

import android.content.Context;

import com.belvomex.capture.service.RpcRouter;

/**
 * Factory for {@link CaptureServer}.
 */
public final class CaptureServer_Factory implements X2.c_2 {
    private final A3.a_2 ctxProvider;
    private final A3.a_2 rpcRouterProvider;

    public CaptureServer_Factory(A3.a_2 ctxProvider, A3.a_2 rpcRouterProvider) {
        this.ctxProvider = ctxProvider;
        this.rpcRouterProvider = rpcRouterProvider;
    }

    public static CaptureServer_Factory create(A3.a_2 ctxProvider,A3.a_2 rpcRouterProvider) {
        return new CaptureServer_Factory(ctxProvider,rpcRouterProvider);
    }

    public static CaptureServer newInstance(Context context,RpcRouter rpcRouter) {
        return new CaptureServer(context,rpcRouter);
    }

    @Override
    public CaptureServer get() {
        return newInstance((Context) ctxProvider.get(),(RpcRouter) rpcRouterProvider.get());
    }
}
