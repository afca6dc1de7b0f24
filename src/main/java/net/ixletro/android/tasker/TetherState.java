/*
 * Reads the access point state through reflection, shifting the platform's values down to 0–4, and
 * reports whether the scan-always setting can be read.
 */
package net.ixletro.android.tasker;

import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * The Wi-Fi access point (tether) state, 0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 failed
 * (the platform's hidden state less 10), and scanning with Wi-Fi off.
 */
public class TetherState
{
	public static int getState(WifiManager wm)
	{
		try {
			int state = (Integer) WifiManager.class.getMethod("getWifiApState").invoke(wm);
			// For example, 13 becomes 3 (enabled); values already below 10 pass through unchanged.
			return state >= 10 ? state - 10 : state;
		}
		catch (ReflectiveOperationException | RuntimeException e) {
			// Any reflection or call failure is reported as 4, failed.
			return 4;
		}
	}

	// the scan-always setting can be read
	public static boolean canReadScanAlways()
	{
		return Build.VERSION.SDK_INT >= 18;
	}

	public static boolean isScanAlwaysAvailable(WifiManager wm)
	{
		return wm.isScanAlwaysAvailable();
	}
}
