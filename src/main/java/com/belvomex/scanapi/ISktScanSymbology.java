/*
 * Read-only view of a symbology's id, status and name.
 */
package com.belvomex.scanapi;

public interface ISktScanSymbology
{
    int getID();

    int getStatus();

    String getName();
}
