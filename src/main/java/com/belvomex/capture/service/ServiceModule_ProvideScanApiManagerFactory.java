package com.belvomex.capture.service;

import X2.b_2;
import X2.c_2;

import com.belvomex.capturecore.ScanApiManager;

public final class ServiceModule_ProvideScanApiManagerFactory implements c_2 {
  private final ServiceModule module;

  public ServiceModule_ProvideScanApiManagerFactory(ServiceModule module) {
    this.module = module;
  }

  /**
   * Calls the module on every request. The component wraps this factory, and that wrapper decides
   * whether the manager is reused.
   */
  @Override
  public ScanApiManager get() {
    return provideScanApiManager(module);
  }

  public static ServiceModule_ProvideScanApiManagerFactory create(ServiceModule module) {
    return new ServiceModule_ProvideScanApiManagerFactory(module);
  }

  public static ScanApiManager provideScanApiManager(ServiceModule instance) {
    return (ScanApiManager) b_2.c(instance.provideScanApiManager());
  }
}
