/*
 * Holds the identifier and name reported for one Bluetooth peripheral.
 */
package com.belvomex.companion

data class BTPeripheral(val identifier: String, val name: String)
