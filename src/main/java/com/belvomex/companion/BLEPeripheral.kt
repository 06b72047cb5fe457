/*
 * Holds the identifier and name reported for one BLE peripheral.
 */
package com.belvomex.companion

data class BLEPeripheral(val identifier: String, val name: String)
