/*
 * Builds a CaptureService from two providers, casting their results to a ScanApiManager and a
 * CaptureServer. get() asks both providers again on every call, so whether instances are shared
 * depends on the providers passed to create().
 */
package com.belvomex.capture.service;

import javax.inject.Provider;

import dagger.internal.Factory;

import com.belvomex.capture.service.httpd.CaptureServer;
import com.belvomex.capturecore.ScanApiManager;

public final class CaptureService_Factory implements Factory {
  private final Provider managerProvider;

  private final Provider httpServerProvider;

  public CaptureService_Factory(
      Provider managerProvider,
      Provider httpServerProvider) {
    this.managerProvider = managerProvider;
    this.httpServerProvider = httpServerProvider;
  }

  @Override
  public CaptureService get() {
    return newInstance((ScanApiManager) managerProvider.get(), (CaptureServer) httpServerProvider.get());
  }

  public static CaptureService_Factory create(
      Provider managerProvider,
      Provider httpServerProvider) {
    return new CaptureService_Factory(managerProvider, httpServerProvider);
  }

  /**
   * Builds directly from ready objects, without going through providers.
   */
  public static CaptureService newInstance(
      ScanApiManager scanApiManager,
      CaptureServer server) {
    return new CaptureService(scanApiManager, server);
  }
}
