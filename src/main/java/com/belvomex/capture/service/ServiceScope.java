/*
 * Scope annotation kept at runtime, which ServiceComponent is marked with.
 */
package com.belvomex.capture.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceScope {
}
