/*
 * Reports a GATT connection that comes up as an LE scan result, handled on the service's timer
 * handler.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 * Told when a GATT connection to an LE device started by a Bluetooth scan comes up: the device is
 * near.
 */
public class GattCallback extends BluetoothGattCallback
{
	private final MonitorService service;

	public GattCallback(MonitorService service)
	{
		this.service = service;
	}

	public void onConnected(final BluetoothDevice device)
	{
		// Connection callbacks arrive on a Bluetooth binder thread, so posting moves the scan
		// handling onto the handler's thread.
		service.timerHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				MonitorService.handleScanResult(service, device, BluetoothDevice.DEVICE_TYPE_LE, "gatt");
			}
		});
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		// Disconnects and other states are ignored.
		if (newState == BluetoothProfile.STATE_CONNECTED)
			onConnected(gatt.getDevice());
	}
}
