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

	// the number with the given decimals, always with a point (not the locale's separator)
	public static String formatFloat(float value, int decimals)
	{
		return String.format(java.util.Locale.US, "%." + decimals + "f", value);
	}

	// a short vibration; with haptic, only when the user allows haptic feedback (Settings)
	public static void vibrate(Context context, int millis, boolean haptic)
	{
		if (haptic && !Settings.isHaptic(context))
			return;
		android.os.Vibrator v = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null && v.hasVibrator())
			v.vibrate(millis);
	}

	public static <T> java.util.List<T> toList(java.util.Set<T> set)
	{
		return new java.util.ArrayList<>(set);
	}

	// Android 6.0, whose location setting the state editor warns about
	public static boolean isAffectedDevice()
	{
		return android.os.Build.VERSION.SDK_INT == 23;
	}

	// each word (after a space, dot or underscore) starting with a capital: "camera.flash" gives "Camera.Flash"
	public static String toTitle(String s)
	{
		StringBuilder b = new StringBuilder(s.length());
		boolean start = true;
		for (char c : s.toCharArray()) {
			b.append(start ? Character.toUpperCase(c) : c);
			start = c == ' ' || c == '.' || c == '_';
		}
		return b.toString();
	}
}
