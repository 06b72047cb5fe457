/*
 * Lists the scanner kinds: barcode and NFC.
 */
package com.belvomex.companion;

public enum ScannerType
{
    Barcode,
    NFC
}
