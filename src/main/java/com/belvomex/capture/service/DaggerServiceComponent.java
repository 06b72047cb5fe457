/*
 * Wires the service's object graph with Dagger. The builder requires a ServiceModule, the
 * component creates providers from it in dependency order, and inject() fills an AndroidService
 * with a CaptureService and a NotificationsManager.
 */
package com.belvomex.capture.service;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;

import com.belvomex.android.NotificationsManager;
import com.belvomex.capture.AndroidService;
import com.belvomex.capture.AndroidService_MembersInjector;
import com.belvomex.capture.service.httpd.CaptureServer_Factory;

public final class DaggerServiceComponent {
  private DaggerServiceComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ServiceModule serviceModule;

    private Builder() {
    }

    public Builder serviceModule(ServiceModule serviceModule) {
      // Throws at once on a null module, while build() separately fails if a module was never set.
      this.serviceModule = Preconditions.checkNotNull(serviceModule);
      return this;
    }

    public ServiceComponent build() {
      Preconditions.checkBuilderRequirement(serviceModule, ServiceModule.class);
      return new ServiceComponentImpl(serviceModule);
    }
  }

  private static final class ServiceComponentImpl implements ServiceComponent {
    private final ServiceComponentImpl self = this;

    private Provider provideScanApiManagerProvider;

    private Provider provideContextProvider;

    private Provider provideFormatterProvider;

    private Provider newRpcRouterProvider;

    private Provider newCaptureServerProvider;

    private Provider newCaptureServiceProvider;

    private ServiceComponentImpl(ServiceModule serviceModuleParam) {

      initialize(serviceModuleParam);
    }

    /**
     * Creates a new manager on each call, using the cached context.
     */
    private NotificationsManager notificationsManager() {
      return new NotificationsManager((Context) provideContextProvider.get());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ServiceModule serviceModuleParam) {
      this.provideScanApiManagerProvider = DoubleCheck.provider(ServiceModule_ProvideScanApiManagerFactory.create(serviceModuleParam));
      this.provideContextProvider = DoubleCheck.provider(ServiceModule_ProvideContextFactory.create(serviceModuleParam));
      this.provideFormatterProvider = DoubleCheck.provider(ServiceModule_ProvideFormatterFactory.create(serviceModuleParam));
      this.newRpcRouterProvider = DoubleCheck.provider(RpcRouter_Factory.create(provideScanApiManagerProvider, provideFormatterProvider));
      // Unlike the other providers, the server factory is used without the DoubleCheck.provider wrapper.
      this.newCaptureServerProvider = CaptureServer_Factory.create(provideContextProvider, newRpcRouterProvider);
      // Because the service provider is cached, the server provider is in practice asked only
      // once, when the service is first built.
      this.newCaptureServiceProvider = DoubleCheck.provider(CaptureService_Factory.create(provideScanApiManagerProvider, newCaptureServerProvider));
    }

    @Override
    public void inject(AndroidService service) {
      injectAndroidService(service);
    }

    private AndroidService injectAndroidService(AndroidService instance) {
      // Every injected AndroidService gets the same CaptureService but its own
      // NotificationsManager.
      AndroidService_MembersInjector.injectCaptureService(instance, (CaptureService) newCaptureServiceProvider.get());
      AndroidService_MembersInjector.injectNotifyMgr(instance, notificationsManager());
      return instance;
    }
  }
}
