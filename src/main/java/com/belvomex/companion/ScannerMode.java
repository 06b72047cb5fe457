/*
 * Lists the three operating modes a scanner can report.
 */
package com.belvomex.companion;

public enum ScannerMode
{
    App,
    Keyboard,
    MFI
}
