/*
 * Reports whether the device has the hidden access point state method and a Wi-Fi service to call
 * it on.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.net.wifi.WifiManager;

// whether the Wi-Fi access point state can be read on this device
public class TetherCheck
{
	public static boolean isSupported(Context context)
	{
		try {
			// getMethod throws NoSuchMethodException when the method is absent, which the catch
			// turns into false.
			WifiManager.class.getMethod("getWifiApState");
			return context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) != null;
		}
		catch (NoSuchMethodException e) {
			return false;
		}
	}
}
