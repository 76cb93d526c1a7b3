/*
 * An empty device-admin receiver; its component names the add-on in the add-admin request and in
 * active-admin checks.
 */
package com.telelogos.addon;

import android.app.admin.DeviceAdminReceiver;

public class AddonDeviceAdminReceiver extends DeviceAdminReceiver {
}
