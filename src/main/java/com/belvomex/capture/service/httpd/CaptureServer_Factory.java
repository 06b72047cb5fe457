/*
 * Dagger-style factory for CaptureServer. get() pulls a Context and an RpcRouter from untyped
 * Providers, casts them, and builds a new server through newInstance. Each get() call creates a
 * separate CaptureServer, and a provider returning another type fails with ClassCastException.
 */
package com.belvomex.capture.service.httpd;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

import com.belvomex.capture.service.RpcRouter;

/**
 * Factory for {@link CaptureServer}.
 */
public final class CaptureServer_Factory implements Factory {
    private final Provider ctxProvider;
    private final Provider rpcRouterProvider;

    public CaptureServer_Factory(Provider ctxProvider, Provider rpcRouterProvider) {
        this.ctxProvider = ctxProvider;
        this.rpcRouterProvider = rpcRouterProvider;
    }

    public static CaptureServer_Factory create(Provider ctxProvider,Provider rpcRouterProvider) {
        return new CaptureServer_Factory(ctxProvider,rpcRouterProvider);
    }

    /**
     * Builds the server directly from given values without using any provider.
     */
    public static CaptureServer newInstance(Context context,RpcRouter rpcRouter) {
        return new CaptureServer(context,rpcRouter);
    }

    @Override
    public CaptureServer get() {
        return newInstance((Context) ctxProvider.get(),(RpcRouter) rpcRouterProvider.get());
    }
}
