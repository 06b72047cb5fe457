/*
 * Supplies the formatter by calling the module's provideFormatter on each get().
 * checkNotNullFromProvides throws if the module returns null, so the graph never receives a null
 * formatter.
 */
package com.belvomex.capture.service;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import com.belvomex.capture.jrpc.RpcFormatter;

public final class ServiceModule_ProvideFormatterFactory implements Factory {
  private final ServiceModule module;

  public ServiceModule_ProvideFormatterFactory(ServiceModule module) {
    this.module = module;
  }

  @Override
  public RpcFormatter get() {
    return provideFormatter(module);
  }

  public static ServiceModule_ProvideFormatterFactory create(ServiceModule module) {
    return new ServiceModule_ProvideFormatterFactory(module);
  }

  public static RpcFormatter provideFormatter(ServiceModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideFormatter());
  }
}
