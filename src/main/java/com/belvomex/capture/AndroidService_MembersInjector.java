/*
 * Dagger members injector that fills the captureService and notifyMgr fields of AndroidService
 * from two providers. create builds the injector, and injectMembers asks each provider for a value
 * and passes it to the static setters. Those setters write the fields directly and can also be
 * called on their own with values from elsewhere.
 */
package com.belvomex.capture;

import com.belvomex.android.NotificationsManager;
import com.belvomex.capture.service.CaptureService;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class AndroidService_MembersInjector implements MembersInjector<AndroidService> {
  private final Provider<CaptureService> captureServiceProvider;

  private final Provider<NotificationsManager> notifyMgrProvider;

  public AndroidService_MembersInjector(
      Provider<CaptureService> captureServiceProvider,
      Provider<NotificationsManager> notifyMgrProvider) {
    this.captureServiceProvider = captureServiceProvider;
    this.notifyMgrProvider = notifyMgrProvider;
  }

  public static MembersInjector<AndroidService> create(
      Provider<CaptureService> captureServiceProvider,
      Provider<NotificationsManager> notifyMgrProvider) {
    return new AndroidService_MembersInjector(captureServiceProvider, notifyMgrProvider);
  }

  @Override
  public void injectMembers(AndroidService instance) {
    // The capture service is injected before the notifications manager. Each injection calls get()
    // again, so the provider decides whether instances are shared.
    injectCaptureService(instance, captureServiceProvider.get());
    injectNotifyMgr(instance, notifyMgrProvider.get());
  }

  public static void injectCaptureService(
      AndroidService instance, CaptureService captureService) {
    instance.captureService = captureService;
  }

  public static void injectNotifyMgr(
      AndroidService instance,
      NotificationsManager notifyMgr) {
    instance.notifyMgr = notifyMgr;
  }
}
