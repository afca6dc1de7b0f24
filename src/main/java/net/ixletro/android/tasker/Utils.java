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
}
