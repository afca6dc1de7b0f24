package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;

public class Utils
{
	public static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PrefNames.SETTINGS, Context.MODE_PRIVATE);
	}

	// the app's folder on the device's shared storage
	public static File getStorageDir()
	{
		return new File(Environment.getExternalStorageDirectory(), "Ixletro");
	}

	public static int getTextWidth(String s, Paint paint)
	{
		return (int) Math.ceil(paint.measureText(s));
	}

	// the activity's class name, shortened to ".Name" when it lies in the package
	public static String shortActivityName(String pkg, String cls)
	{
		return cls.startsWith(pkg + ".") ? cls.substring(pkg.length()) : cls;
	}

	// starts the activity; false when no activity handles the intent
	public static boolean startActivitySafe(Context context, android.content.Intent intent)
	{
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (android.content.ActivityNotFoundException e)
		{
			Logger.warn("Utils", "no activity for " + intent);
			return false;
		}
	}

	// whether the device's location is on: in any mode (-1), or in the given Settings.Secure location mode
	public static boolean isLocationOn(Context context, int mode)
	{
		int current = android.provider.Settings.Secure.getInt(context.getContentResolver(),
			android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_OFF);
		return mode == -1 ? current != android.provider.Settings.Secure.LOCATION_MODE_OFF : current == mode;
	}

	// the number, or null when the text is not one
	public static Double parseDouble(String s)
	{
		try
		{
			return Double.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	// the help items of a screen's menu: its own help page, and the user guide
	public static void addHelpMenuItems(android.app.Activity activity, android.view.Menu menu, int helpThisId, int helpIndexId)
	{
		menu.add(android.view.Menu.NONE, helpThisId, android.view.Menu.NONE, activity.getString(R.string.help));
		menu.add(android.view.Menu.NONE, helpIndexId, android.view.Menu.NONE, activity.getString(R.string.userguide));
	}
}
