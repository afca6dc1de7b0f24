package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;

/**
 * Told (through the BluetoothGattCallback that BluetoothHelper.newGattCallback wraps round it) when
 * a GATT connection to an LE device started by a Bluetooth scan comes up: the device is near.
 */
public class GattCallback
{
	private final MonitorService service;

	public GattCallback(MonitorService service)
	{
		this.service = service;
	}

	public void onConnected(final BluetoothDevice device)
	{
		service.timerHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				MonitorService.handleScanResult(service, device, BluetoothDevice.DEVICE_TYPE_LE, "gatt");
			}
		});
	}
}
