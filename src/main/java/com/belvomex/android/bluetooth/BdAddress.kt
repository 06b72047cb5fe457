package com.belvomex.android.bluetooth

import android.content.Context

/**
 * This device's Bluetooth address as the user entered it. set() only holds the value; save()
 * stores it, and get() reads what was stored, so a new instance sees it too.
 */
class BdAddress(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private var address: String? = null

    fun set(address: String): BdAddress {
        this.address = address
        return this
    }

    fun save() {
        preferences.edit().putString(KEY_ADDRESS, address).apply()
    }

    fun get(): String? = preferences.getString(KEY_ADDRESS, null)

    companion object {
        private const val PREFERENCES = "bluetooth_address"
        private const val KEY_ADDRESS = "bd_address"
        // Six pairs of hex digits split by colons, as Settings shows it, e.g. 00:11:22:AA:bb:CC.
        private val FORMAT = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

        fun validate(address: String): Boolean = FORMAT.matches(address)
    }
}
