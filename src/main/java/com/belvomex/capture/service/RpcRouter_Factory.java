package com.belvomex.capture.service;

import A3.a_2;

import X2.c_2;

import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capturecore.ScanApiManager;

public final class RpcRouter_Factory implements c_2 {
  private final a_2 apiProvider;

  private final a_2 formatterProvider;

  public RpcRouter_Factory(
      a_2 apiProvider,
      a_2 formatterProvider) {
    this.apiProvider = apiProvider;
    this.formatterProvider = formatterProvider;
  }

  /**
   * Fetches both dependencies and builds a new RpcRouter on each call. A provider of the wrong
   * type fails at the cast.
   */
  @Override
  public RpcRouter get() {
    return newInstance((ScanApiManager) apiProvider.get(), (RpcFormatter) formatterProvider.get());
  }

  public static RpcRouter_Factory create(
      a_2 apiProvider,
      a_2 formatterProvider) {
    return new RpcRouter_Factory(apiProvider, formatterProvider);
  }

  public static RpcRouter newInstance(ScanApiManager api, RpcFormatter formatter) {
    return new RpcRouter(api, formatter);
  }
}
