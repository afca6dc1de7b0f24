package net.ixletro.android.tasker;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

/**
 * What the device offers the action editor: notification icons of its own, and location.
 */
public class HardwareCheck
{
	// a notification can take an icon of the app's choosing from API 23
	public static boolean supportsNotificationIcons()
	{
		return Build.VERSION.SDK_INT >= 23;
	}

	public static boolean isLocationEnabled(Context context)
	{
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
			|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
}
