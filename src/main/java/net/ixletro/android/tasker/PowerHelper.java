/*
 * Reads the battery saver through PowerState, using a power manager kept from the last isAvailable
 * call, and reads the lock state through KeyguardState.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.PowerManager;

/**
 * The power saving mode (pseudo-setting 150) as a profile saves it before changing it, and
 * whether the user has got past the lock screen.
 */
public class PowerHelper
{
	/**
	 * Set only by isAvailable; while it is null, isEnabled answers false.
	 */
	private static PowerManager powerManager = null;

	// the device can report its power saving mode (isEnabled answers for the last context asked)
	public static boolean isAvailable(Context context)
	{
		powerManager = PowerState.getPowerManager(context);
		return powerManager != null && PowerState.hasPowerSaveApi();
	}

	public static boolean isEnabled()
	{
		return PowerState.isPowerSaveEnabled(powerManager);
	}

	public static boolean isUnlocked(Context context)
	{
		return !KeyguardState.isLocked(context);
	}
}
