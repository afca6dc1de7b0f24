/*
 * Looks up the WiMAX system service by name and calls its getWimaxState by reflection. A device
 * without the service is reported as unavailable.
 */
package net.ixletro.android.tasker;

import android.content.Context;

// the WiMAX radio (pseudo-setting 439) of the devices that had one: 2 enabling, 3 enabled
public class WimaxUtil
{
	private static Object manager(Context context)
	{
		return context.getSystemService("WiMax");
	}

	public static boolean isAvailable(Context context)
	{
		return manager(context) != null;
	}

	// 4 (unknown) when it cannot be read
	public static int getState(Context context)
	{
		Object manager = manager(context);
		try {
			// A missing service makes getClass throw NullPointerException. That is caught like any
			// reflection failure or a null or non-Integer result, so the answer falls back to 4.
			return (Integer) manager.getClass().getMethod("getWimaxState").invoke(manager);
		}
		catch (ReflectiveOperationException | RuntimeException e) {
			return 4;
		}
	}
}
