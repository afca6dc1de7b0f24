package net.ixletro.android.tasker;

import android.content.Context;
import android.provider.Settings;

// the display's auto-rotate setting (pseudo-setting 511), read before a profile changes it
public class DeviceHelper
{
	public static int readAutoRotate(Context context)
	{
		return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	}
}
