package com.belvomex.capture.service;

import X2.b_2;
import X2.c_2;

import com.belvomex.capture.jrpc.RpcFormatter;

public final class ServiceModule_ProvideFormatterFactory implements c_2 {
  private final ServiceModule module;

  public ServiceModule_ProvideFormatterFactory(ServiceModule module) {
    this.module = module;
  }

  /**
   * Asks the module on every call. Any reuse comes from the wrapper applied in the component.
   */
  @Override
  public RpcFormatter get() {
    return provideFormatter(module);
  }

  public static ServiceModule_ProvideFormatterFactory create(ServiceModule module) {
    return new ServiceModule_ProvideFormatterFactory(module);
  }

  public static RpcFormatter provideFormatter(ServiceModule instance) {
    return (RpcFormatter) b_2.c(instance.provideFormatter());
  }
}
