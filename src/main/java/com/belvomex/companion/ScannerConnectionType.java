/*
 * Lists the two Bluetooth transports a scanner can use: Classic and LE.
 */
package com.belvomex.companion;

public enum ScannerConnectionType
{
    BluetoothClassic,
    BluetoothLE
}
