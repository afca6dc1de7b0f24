/*
 * Caches, under the class lock, whether a file named su exists in any directory of the PATH
 * environment variable. isAvailable and init both fill the cache on first use, and init also logs
 * the result with the caller's label. reinit always scans again and replaces the cached answer.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;

// whether the device gives root: an su binary on the PATH
public class RootAccess
{
	private static final String TAG = "RootAccess";

	private static Boolean available;

	public static synchronized boolean isAvailable(Context context)
	{
		// Null means not looked yet. The first scan's answer is kept until reinit.
		if (available == null)
			available = findSu();
		return available;
	}

	// looks once, at a start point
	public static synchronized void init(Context context, String where)
	{
		if (available == null)
		{
			available = findSu();
			Logger.info(TAG, where + ": root " + (available ? "available" : "not available"));
		}
	}

	// looks again
	public static synchronized void reinit(Context context)
	{
		available = findSu();
	}

	private static boolean findSu()
	{
		String path = System.getenv("PATH");
		// With no PATH variable at all, root counts as not available.
		if (path == null)
			return false;
		for (String dir : path.split(File.pathSeparator))
			if (new File(dir, "su").exists())
				return true;
		return false;
	}
}
