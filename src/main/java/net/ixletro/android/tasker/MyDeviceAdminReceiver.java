/*
 * Gives the receiver's component name and tells whether the user has made it an active device
 * admin.
 */
package net.ixletro.android.tasker;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app as a device administrator, which the lock action (code 16) needs.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver
{
	public static ComponentName getComponent(Context context)
	{
		return new ComponentName(context, MyDeviceAdminReceiver.class);
	}

	public static boolean isActive(Context context)
	{
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Without a policy manager the answer is false rather than a crash.
		return dpm != null && dpm.isAdminActive(getComponent(context));
	}
}
