package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

// connecting to a Bluetooth LE device (a GATT connection) to see whether it is near
public class DeviceTypeHelper
{
	public static boolean supportsGatt()
	{
		return Build.VERSION.SDK_INT >= 18;
	}

	// the BluetoothGatt, or null when the connection cannot be started
	public static Object connectGatt(BluetoothDevice device, Context context, boolean autoConnect, Object callback)
	{
		try {
			// The callback must be a BluetoothGattCallback, or the cast throws.
			return device.connectGatt(context, autoConnect, (BluetoothGattCallback) callback);
		}
		catch (SecurityException e) {
			Logger.warn("DeviceTypeHelper", "connectGatt: " + e);
			return null;
		}
	}
}
