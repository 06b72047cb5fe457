package com.belvomex.capturecore;

import com.belvomex.scanapicore.TSktScanObject;

/**
 * Takes the answer of a property request to the command waiting for it.
 */
public interface CommandQueueInterface
{
    void receivePropertyResponse( TSktScanObject sktScanObject);
}
