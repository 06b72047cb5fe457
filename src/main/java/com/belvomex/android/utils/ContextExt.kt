/*
 * Returns a string resource, or the given fallback instead of throwing when the id has no
 * resource.
 */
package com.belvomex.android.utils

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes

fun Context.getStringOrDefault(@StringRes resId: Int, defaultValue: String): String {
    return try {
        getString(resId)
    } catch (e: Resources.NotFoundException) {
        defaultValue
    }
}
