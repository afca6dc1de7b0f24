package net.ixletro.android.tasker;

import android.util.Log;

// the app's log, tagged by the calling part
public class Logger
{
	public static void warn(String tag, String msg)
	{
		Log.w(tag, msg);
	}
}
