/*
 * Supplies the ScanApiManager by calling the module's provideScanApiManager on each get(), and
 * throws through checkNotNullFromProvides if that returns null. The component wraps this factory
 * so the method runs only once.
 */
package com.belvomex.capture.service;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import com.belvomex.capturecore.ScanApiManager;

public final class ServiceModule_ProvideScanApiManagerFactory implements Factory {
  private final ServiceModule module;

  public ServiceModule_ProvideScanApiManagerFactory(ServiceModule module) {
    this.module = module;
  }

  @Override
  public ScanApiManager get() {
    return provideScanApiManager(module);
  }

  public static ServiceModule_ProvideScanApiManagerFactory create(ServiceModule module) {
    return new ServiceModule_ProvideScanApiManagerFactory(module);
  }

  public static ScanApiManager provideScanApiManager(ServiceModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideScanApiManager());
  }
}
