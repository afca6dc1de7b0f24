/*
 * Static checks against PackageManager features and a secure setting; each takes a Context and
 * returns a boolean.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * What the device offers and the app has been granted, as the editors check it before offering
 * an arg or saving; and the notification categories an event can name.
 */
public class Capabilities
{
	// the notification categories (Notification.CATEGORY_*)
	public static final int categoryNames = R.array.notification_categories;

	public static boolean hasWifi(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
	}

	// Wi-Fi to share and a mobile connection to share it from
	public static boolean hasTether(Context context)
	{
		PackageManager pm = context.getPackageManager();
		// Tethering needs both features, so a device with Wi-Fi only returns false.
		return pm.hasSystemFeature(PackageManager.FEATURE_WIFI) && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	// the user has given the app access to the notifications
	public static boolean isAccessGranted(Context context)
	{
		// The setting lists the enabled listener components as package/class entries, so the
		// package name followed by a slash matches any component of this app. A null setting means
		// none is enabled.
		String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
		return listeners != null && listeners.contains(context.getPackageName() + "/");
	}
}
