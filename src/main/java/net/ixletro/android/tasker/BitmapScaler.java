/*
 * Gives the .tmp folder under the app's storage directory as the work folder for pictures.
 */
package net.ixletro.android.tasker;

import java.io.File;

// where scaled and cropped pictures are written while they are being made
public class BitmapScaler
{
	public static File getTempDir()
	{
		return new File(Utils.getStorageDir(), ".tmp");
	}
}
