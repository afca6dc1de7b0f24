/*
 * Reports, as 1 or 0, whether the AudioManager mode equals the call mode (which 0) or the
 * communication mode (any other which).
 */
package net.ixletro.android.tasker;

import android.media.AudioManager;
import android.os.Build;

/**
 * The audio mode as two pseudo-settings a profile saves before changing them: which 0 is "in a
 * call" (256), which 1 "in a voice chat" (258); 1 when the device is in that mode, else 0.
 */
public class AudioHelper
{
	public static boolean isSupported()
	{
		return Build.VERSION.SDK_INT >= 11;
	}

	public static int getMode(AudioManager am, int which)
	{
		return am.getMode() == (which == 0 ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION) ? 1 : 0;
	}
}
