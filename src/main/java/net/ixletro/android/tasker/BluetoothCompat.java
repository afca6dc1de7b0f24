/*
 * Wraps BluetoothDevice.getType behind a check of the platform level.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

// a Bluetooth device's type (classic, LE, dual) where the platform reports it
public class BluetoothCompat
{
	public static boolean hasDeviceType()
	{
		return Build.VERSION.SDK_INT >= 18;
	}

	public static int getDeviceType(BluetoothDevice device)
	{
		try {
			return device.getType();
		}
		catch (SecurityException e) {
			// A SecurityException from getType becomes DEVICE_TYPE_UNKNOWN instead of reaching the
			// caller.
			return BluetoothDevice.DEVICE_TYPE_UNKNOWN;
		}
	}
}
