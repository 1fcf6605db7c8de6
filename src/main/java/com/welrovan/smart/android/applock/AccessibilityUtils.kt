package com.welrovan.smart.android.applock

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.welrovan.smart.android.R

class AccessibilityUtils {
    companion object {
        fun isAccessibilityServiceRunning(context: Context): Boolean = LockAccessibilityService.instance != null

        fun isAccessibilityServiceEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            val service = ComponentName(context, LockAccessibilityService::class.java)
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
        }

        /** Explains why the service is needed and opens the accessibility settings. */
        fun handleAccessibility(activity: Activity, messageRes: Int, callback: Runnable?) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.pref_accessibility_alert_title)
                .setMessage(messageRes)
                .setPositiveButton(R.string.btn_allow) { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    callback?.run()
                }
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        }
    }
}
