package net.ixletro.android.tasker;

import android.content.Context;
import android.provider.Settings;

// the title the system gives a shortcut setting (pseudo-setting 457), read before a profile changes it
public class ShortcutHelper
{
	// null when the system has none
	public static String getDefaultTitle(Context context, String key)
	{
		return key == null ? null : Settings.System.getString(context.getContentResolver(), key);
	}
}
