package com.belvomex.companion

/**
 * The permissions asked for one Capture error code; GetPermission's requests implement it.
 */
interface PermissionRequest {
    val permissions: Array<String>

    val errorCode: Long

    // For example, error code -32 gives request code 32. The long is narrowed to int, so
    // codes beyond the int range wrap.
    val requestCode: Int
        get() = Math.abs(errorCode).toInt()
}
