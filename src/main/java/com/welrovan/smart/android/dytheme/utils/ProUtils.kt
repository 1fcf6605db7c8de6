/*
 * Checks whether a package is installed, asking through the launcher's own context.
 */
package com.welrovan.smart.android.dytheme.utils

import com.welrovan.smart.android.LauncherAppState
import com.welrovan.smart.android.Utilities

object ProUtils {
    fun isInstalled(packageName: String?): Boolean {
        // A null or empty name answers false without calling the package manager.
        if (packageName.isNullOrEmpty()) return false
        return Utilities.isPackageInstalled(LauncherAppState.getInstance().context, packageName)
    }
}
