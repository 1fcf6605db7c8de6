/*
 * Closes a resource and swallows any exception the close throws.
 */
package com.welrovan.smart.android.dytheme.utils

import java.io.Closeable

object Utils {
    @JvmStatic
    fun closeSilently(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (_: Exception) {
        }
    }
}
