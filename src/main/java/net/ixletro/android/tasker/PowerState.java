/*
 * Reads the power manager's battery saver and doze flags, and the API levels that have them.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

// the power manager's battery saver and idle (doze) states
public class PowerState
{
	public static PowerManager getPowerManager(Context context)
	{
		return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	public static boolean hasPowerSaveApi()
	{
		// PowerManager.isPowerSaveMode exists from API 21 and isDeviceIdleMode from API 23, so
		// these checks belong before the matching reads.
		return Build.VERSION.SDK_INT >= 21;
	}

	public static boolean hasIdleApi()
	{
		return Build.VERSION.SDK_INT >= 23;
	}

	public static boolean isPowerSaveEnabled(PowerManager pm)
	{
		// A null manager answers false rather than throwing.
		return pm != null && pm.isPowerSaveMode();
	}

	public static boolean isDeviceIdle(PowerManager pm)
	{
		return pm != null && pm.isDeviceIdleMode();
	}
}
