/*
 * Snapshots a BluetoothDevice when constructed: name and type are read once, and a
 * SecurityException during that read leaves the name null and the type unknown. The address is
 * read outside the try. The address and name stay fixed, while the connection flag, type and
 * last-seen time can change later through timeOut, setDeviceType and setLastSeen. A null device
 * gives a record with a null address, which isComplete reports as false.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device as the monitor last saw it: connected (from the connect and disconnect
 * broadcasts) or found by a scan, with its name, address, type and the time it was last seen.
 */
public class ActiveTimer
{
	private final String name;
	private final String address;
	private int deviceType;
	private boolean connected;
	private long lastSeen;

	public ActiveTimer(BluetoothDevice device, boolean connected)
	{
		String deviceName = null;
		int type = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
		try {
			deviceName = device == null ? null : device.getName();
			// getType is called only when BluetoothCompat.hasDeviceType() allows it; otherwise the
			// type stays DEVICE_TYPE_UNKNOWN.
			if (device != null && BluetoothCompat.hasDeviceType())
				type = device.getType();
		}
		catch (SecurityException e) {
			Logger.debug("ActiveTimer", "device details: " + e);
		}
		name = deviceName;
		address = device == null ? null : device.getAddress();
		deviceType = type;
		this.connected = connected;
		lastSeen = System.currentTimeMillis();
	}

	// the key of the device in the monitor's maps: its address
	public String getKey()
	{
		return address;
	}

	public String getName()
	{
		return name;
	}

	// the name, or the address of a device without one
	public String getLabel()
	{
		return name == null ? address : name;
	}

	// name and address as a state sample: "name|address" (a connected device, state code 3)
	public String getIdentifier()
	{
		// A null name gives an empty first part, so the sample still splits into two fields at the
		// bar.
		return (name == null ? "" : name) + "|" + address;
	}

	public String describe()
	{
		return getLabel() + " (" + address + ", type " + deviceType + ")";
	}

	// it has an address to be known by
	public boolean isComplete()
	{
		return address != null;
	}

	public boolean isConnected()
	{
		return connected;
	}

	// the connection has ended (its disconnect was not seen, or a newer record replaces it)
	public void timeOut()
	{
		connected = false;
	}

	// seconds since it was last seen
	public int getAge()
	{
		// Integer division truncates, so a record seen 1999 ms ago is 1 second old.
		return (int) ((System.currentTimeMillis() - lastSeen) / 1000);
	}

	public long getLastSeen()
	{
		return lastSeen;
	}

	public void setLastSeen(long time)
	{
		lastSeen = time;
	}

	public void setDeviceType(int type)
	{
		deviceType = type;
	}

	// the type says Bluetooth LE (LE only or dual mode)
	public static boolean isLeDevice(int deviceType)
	{
		return deviceType == BluetoothDevice.DEVICE_TYPE_LE || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL;
	}
}
