package grem.asmarttool;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that activityforresult1 and activityforresult15292 ask to activate. Its
 * force-lock policy (manifest meta-data android.app.device_admin) is what
 * DevicePolicyManager.lockNow needs.
 */
public class DeviceAdminLock extends DeviceAdminReceiver {
}
