/*
 * Decides from the platform's API level alone; nothing else on the device is checked.
 */
package net.ixletro.android.tasker;

import android.os.Build;

// whether calendar and cooldown alarms can follow the screen going off: exact alarms (KitKat on)
public class ActionFeatures
{
	public static boolean isAvailable()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
