/*
 * Builds an RpcRouter from a ScanApiManager and an RpcFormatter taken from two providers, casting
 * their results. Each get() creates a new router; the component wraps this factory so that only
 * one is built.
 */
package com.belvomex.capture.service;

import javax.inject.Provider;

import dagger.internal.Factory;

import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capturecore.ScanApiManager;

public final class RpcRouter_Factory implements Factory {
  private final Provider apiProvider;

  private final Provider formatterProvider;

  public RpcRouter_Factory(
      Provider apiProvider,
      Provider formatterProvider) {
    this.apiProvider = apiProvider;
    this.formatterProvider = formatterProvider;
  }

  @Override
  public RpcRouter get() {
    return newInstance((ScanApiManager) apiProvider.get(), (RpcFormatter) formatterProvider.get());
  }

  public static RpcRouter_Factory create(
      Provider apiProvider,
      Provider formatterProvider) {
    return new RpcRouter_Factory(apiProvider, formatterProvider);
  }

  /**
   * Builds directly from ready objects, without going through providers.
   */
  public static RpcRouter newInstance(ScanApiManager api, RpcFormatter formatter) {
    return new RpcRouter(api, formatter);
  }
}
