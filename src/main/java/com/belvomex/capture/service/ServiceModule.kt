/*
 * Supplies the RPC formatter, the application context and ScanApiManager; service scope gives one
 * instance of each per scope, so RpcRouter and CaptureService share one manager.
 */
package com.belvomex.capture.service

import android.content.Context
import com.belvomex.capture.jrpc.BasicRpcFormatter
import com.belvomex.capture.jrpc.RpcFormatter
import com.belvomex.capturecore.ScanApiManager
import dagger.Module
import dagger.Provides

@Module
class ServiceModule(private val app: Context) {

    @ServiceScope
    @Provides
    fun provideFormatter(): RpcFormatter = BasicRpcFormatter()

    @ServiceScope
    @Provides
    fun provideContext(): Context = app

    @ServiceScope
    @Provides
    fun provideScanApiManager(): ScanApiManager {

        return ScanApiManager(app)
    }

}
