/*
 * Checks what network state the device lets the app read: whether hotspot state can be checked,
 * which network interfaces are up, the name pattern for USB tether interfaces, and whether mobile
 * data is on. Mobile data is read through a ConnectivityManager method found by reflection.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// tethering and mobile data, as a profile saves them before changing them
public class NetworkUtil
{
	/**
	 * Matches names such as rndis0 or usb1, meaning either prefix followed by digits.
	 */
	private static final String USB_REGEX = "rndis\\d+|usb\\d+";

	public static boolean canCheckWifiAp(Context context)
	{
		return TetherCheck.isSupported(context);
	}

	// the network interfaces can be listed
	public static boolean canCheckUsb(Context context)
	{
		return !getUpInterfaces(context).isEmpty() || getUsbRegex(context) != null;
	}

	// the names of USB tether interfaces
	public static String getUsbRegex(Context context)
	{
		return USB_REGEX;
	}

	// the names of the device's network interfaces that are up
	public static List<String> getUpInterfaces(Context context)
	{
		List<String> names = new ArrayList<>();
		try {
			// getNetworkInterfaces can return null; Collections.list then throws
			// NullPointerException, which is caught so the list comes back empty.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (ni.isUp())
					names.add(ni.getName());
		}
		catch (SocketException | NullPointerException e) {
			Logger.debug("NetworkUtil", "interfaces: " + e);
		}
		return names;
	}

	// the mobile data setting can be read
	public static boolean canToggleMobileData()
	{
		return Build.VERSION.SDK_INT >= 17;
	}

	public static boolean isMobileDataOn(ConnectivityManager cm)
	{
		try {
			return (Boolean) ConnectivityManager.class.getMethod("getMobileDataEnabled").invoke(cm);
		}
		catch (ReflectiveOperationException | RuntimeException e) {
			// Any failure to find or call the method, or a null result failing to unbox, counts as
			// off.
			return false;
		}
	}
}
