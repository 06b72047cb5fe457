package com.belvomex.capture.client;

import com.belvomex.capture.AppKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Chainable builder. makeFinal snapshots the current field references, so later setter calls do
 * not reach an existing client.
 */
public final class Configuration {

  private AppKey appKey = AppKey.EMPTY;
  /**
   * When this map is left empty, CaptureClient sets the com.belvomex tree to SEVERE.
   */
  private Map<String, Level> logLevels = Collections.emptyMap();

  static AppKey extractAppKey(Configuration configuration) {
    return configuration.appKey;
  }

  static Map<String, Level> extractLogLevels(Configuration configuration) {
    return configuration.logLevels;
  }

  static Object extractContext(Configuration configuration) {
    return configuration.context;
  }

  public Configuration appKey(AppKey appKey) {
    this.appKey = appKey;
    return this;
  }

  /**
   * This replaces any earlier map instead of adding to it, and sets only the com.belvomex
   * logger.
   */
  public Configuration enableLogging(Level level) {
    this.logLevels = new HashMap<>();
    this.logLevels.put("com.belvomex", level);
    return this;
  }
  /**
   * @return the appKey
   */
  public AppKey getAppKey() {
    return appKey;
  }

  FinalConfiguration makeFinal() {
    return new FinalConfiguration(this);
  }

  /**
   * With a null context the embedded service is never tried and the Companion is used.
   */
  private Object context = null;

  public Configuration setContext(Object context) {
    this.context = context;
    return this;
  }

  static final class FinalConfiguration {

    final AppKey appKey;
    final Map<String, Level> logLevels;
    final Object context;

    FinalConfiguration(Configuration configuration) {
      appKey = extractAppKey(configuration);
      logLevels = extractLogLevels(configuration);
      context = extractContext(configuration);
    }
  }
}
