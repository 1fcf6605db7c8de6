package com.welrovan.smart.android.lock;

/**
 * The device admin that lets the launcher lock the screen below Android P.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
