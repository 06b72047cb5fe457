/*
 * Supplies the Context from a ServiceModule to the injector, through an instance's get or the
 * static provideContext; a null from the module raises a NullPointerException instead of being
 * injected.
 */
package com.belvomex.capture.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ServiceModule_ProvideContextFactory implements Factory<Context> {
  private final ServiceModule module;

  public ServiceModule_ProvideContextFactory(ServiceModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  public static ServiceModule_ProvideContextFactory create(ServiceModule module) {
    return new ServiceModule_ProvideContextFactory(module);
  }

  public static Context provideContext(ServiceModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideContext());
  }
}
