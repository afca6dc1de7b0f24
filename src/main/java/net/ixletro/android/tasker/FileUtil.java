/*
 * Finds a secondary storage volume's root.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;

// the device's storage volumes
public class FileUtil
{
	// the root of a second (removable) volume, or null when there is none
	public static File externalStorageDir(Context context)
	{
		// Entry 0 is primary storage, so the scan starts at 1; the path is cut before /Android/,
		// e.g. /storage/card/Android/data/p/files gives /storage/card.
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++)
		{
			if (dirs[i] == null)
				continue;
			String path = dirs[i].getAbsolutePath();
			int end = path.indexOf("/Android/");
			return new File(end == -1 ? path : path.substring(0, end));
		}
		return null;
	}
}
