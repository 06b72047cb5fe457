package com.belvomex.capture.service;

import A3.a_2;

import X2.c_2;

import com.belvomex.capture.service.httpd.CaptureServer;
import com.belvomex.capturecore.ScanApiManager;

public final class CaptureService_Factory implements c_2 {
  private final a_2 managerProvider;

  private final a_2 httpServerProvider;

  public CaptureService_Factory(
      a_2 managerProvider,
      a_2 httpServerProvider) {
    this.managerProvider = managerProvider;
    this.httpServerProvider = httpServerProvider;
  }

  /**
   * Builds a new CaptureService on every call. Any reuse depends on the wrapper the component
   * applies.
   */
  @Override
  public CaptureService get() {
    // The casts fail with ClassCastException if a provider yields an object of another type.
    return newInstance((ScanApiManager) managerProvider.get(), (CaptureServer) httpServerProvider.get());
  }

  public static CaptureService_Factory create(
      a_2 managerProvider,
      a_2 httpServerProvider) {
    return new CaptureService_Factory(managerProvider, httpServerProvider);
  }

  public static CaptureService newInstance(
      ScanApiManager scanApiManager,
      CaptureServer server) {
    return new CaptureService(scanApiManager, server);
  }
}
