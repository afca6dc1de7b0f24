package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

// permissions the user grants in the system settings: drawing over other apps, writing system settings
public class DeviceUtil
{
	public static boolean needsOverlayPermission()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean hasOverlayPermission(Context context)
	{
		return android.provider.Settings.canDrawOverlays(context);
	}

	public static Intent getOverlayPermissionIntent(Context context)
	{
		return new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
			Uri.parse("package:" + context.getPackageName()));
	}

	public static boolean needsWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean canWriteSettings(Context context)
	{
		return android.provider.Settings.System.canWrite(context);
	}

	public static Intent getWriteSettingsIntent(Context context)
	{
		return new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
			Uri.parse("package:" + context.getPackageName()));
	}

	// a permission's name for people: android.permission.READ_SMS -> READ SMS
	public static String label(String permission)
	{
		// A name with no dot is kept whole, and only its underscores become spaces.
		return permission.substring(permission.lastIndexOf('.') + 1).replace('_', ' ');
	}
}
