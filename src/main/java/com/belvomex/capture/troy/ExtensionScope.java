package com.belvomex.capture.troy;

/**
 * Which clients see a reverse client's devices: only the client named by its capture handle
 * (LOCAL), or every client (GLOBAL).
 */
public enum ExtensionScope {
    LOCAL,
    GLOBAL
}
