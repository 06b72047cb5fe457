/*
 * Dagger component bound to the service scope; its single method injects an AndroidService.
 */
package com.belvomex.capture.service;

import com.belvomex.capture.AndroidService;

import dagger.Component;

@ServiceScope
@Component(modules = ServiceModule.class)
public interface ServiceComponent {
    void inject(AndroidService captureAndroidService);
}
