/*
 * Reconnects or closes a kept GATT connection passed as Object, absorbing permission failures.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothGatt;

// a GATT connection kept from an earlier Bluetooth scan
public class GattHelper
{
	public static boolean reconnect(Object gatt)
	{
		try {
			// A SecurityException, e.g. from a missing Bluetooth permission, reads as a failed
			// reconnect.
			return ((BluetoothGatt) gatt).connect();
		}
		catch (SecurityException e) {
			return false;
		}
	}

	public static void close(Object gatt)
	{
		try {
			((BluetoothGatt) gatt).close();
		}
		catch (SecurityException e) {
			Logger.warn("GattHelper", "close: " + e);
		}
	}
}
