package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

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

	public static void closeQuietly(Closeable c)
	{
		try {
			c.close();
		}
		catch (IOException e) {
			Logger.warn("Utils", "close: " + e);
		}
	}

	// a developer's build: the guide is shown from storage without its version file
	public static boolean isDevMode()
	{
		return Boolean.getBoolean("ixletro.dev");
	}

	// where the search keeps where it was
	public static SharedPreferences getSearchPrefs(Context context)
	{
		return context.getSharedPreferences(PrefNames.LOCAL_PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isLandscape(Activity activity)
	{
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	// from Android 7 the system draws the notification shade itself: no custom pulldown position
	public static boolean noCustomPulldown()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	// from Android 5 the running app is found by its use, not its launch: labels say so
	public static boolean useAltLabels()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	// the number in s, or null when s is none
	public static Double parseDouble(String s)
	{
		try {
			return Double.valueOf(s.trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}
