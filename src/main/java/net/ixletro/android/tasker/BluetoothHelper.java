/*
 * Wraps the platform Bluetooth adapter for the editors and the monitor: feature checks through
 * PackageManager, the adapter from the system BluetoothManager or the default adapter, lists of
 * paired devices, names of major device classes and LE scanning. The methods meet a missing
 * adapter by returning an empty or false result instead of failing. LE scan results go to the
 * caller's Handler, so they arrive on that handler's thread.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The Bluetooth adapter and what the editors and the monitor ask of it: the paired devices, the
 * device classes, discovery and Bluetooth LE scans.
 */
public class BluetoothHelper
{
	// the major device classes (BluetoothClass.Device.Major), in the order of their names
	private static final int[] majorClasses = { BluetoothClass.Device.Major.AUDIO_VIDEO, BluetoothClass.Device.Major.COMPUTER,
		BluetoothClass.Device.Major.HEALTH, BluetoothClass.Device.Major.IMAGING, BluetoothClass.Device.Major.MISC,
		BluetoothClass.Device.Major.NETWORKING, BluetoothClass.Device.Major.PERIPHERAL, BluetoothClass.Device.Major.PHONE,
		BluetoothClass.Device.Major.TOY, BluetoothClass.Device.Major.UNCATEGORIZED, BluetoothClass.Device.Major.WEARABLE };
	/**
	 * Must stay index-aligned with majorClasses: name i belongs to class i.
	 */
	private static final String[] majorClassNames = { "AUDIO_VIDEO", "COMPUTER", "HEALTH", "IMAGING", "MISC",
		"NETWORKING", "PERIPHERAL", "PHONE", "TOY", "UNCATEGORIZED", "WEARABLE" };

	public static boolean isSupported(PackageManager pm)
	{
		return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
	}

	public static boolean hasBluetoothLe(PackageManager pm)
	{
		return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	// null when the device has none
	public static BluetoothAdapter getAdapter(Context context)
	{
		BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return bm == null ? null : bm.getAdapter();
	}

	public static String[] getDeviceClassNames(Resources res)
	{
		// A copy, so a caller that changes the array leaves the table unchanged.
		return majorClassNames.clone();
	}

	// the name of a device's major class, as getDeviceClassNames lists it
	public static String getDeviceClassName(BluetoothDevice device)
	{
		BluetoothClass c = device.getBluetoothClass();
		// Null when the device reports no class, or a major class that is not in the table.
		for (int i = 0; c != null && i < majorClasses.length; i++)
			if (majorClasses[i] == c.getMajorDeviceClass())
				return majorClassNames[i];
		return null;
	}

	/**
	 * The paired devices, one item each: the name, the address, or the name and on the next line
	 * the address. None when Bluetooth is off or missing.
	 */
	public static String[] getPairedDeviceNames(boolean withName, boolean withAddress)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
		List<String> items = new ArrayList<>();
		if (bonded != null)
			for (BluetoothDevice d : bonded) {
				// A device without a name gives an empty name rather than null.
				String name = d.getName() == null ? "" : d.getName();
				// For a device named Car, both flags give Car, a newline and its address; withName
				// alone gives Car; neither flag gives the address, because a false withName falls
				// through to it.
				items.add(withName && withAddress ? name + "\n" + d.getAddress() : withName ? name : d.getAddress());
			}
		return items.toArray(new String[0]);
	}

	// a paired device, the kind whose connections the monitor follows
	public static boolean isRelevant(BluetoothDevice device)
	{
		// False for null, and for a device that is only bonding or not bonded.
		return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	public static boolean isDiscovering()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isDiscovering();
	}

	public static void cancelDiscovery(Context context)
	{
		BluetoothAdapter adapter = getAdapter(context);
		if (adapter != null)
			adapter.cancelDiscovery();
	}

	/**
	 * Starts a Bluetooth LE scan: each device found goes to the handler as a message (what 0,
	 * obj the BluetoothDevice). False when the device can't scan.
	 */
	public static boolean startLeScan(Context context, final Handler handler)
	{
		BluetoothAdapter adapter = getAdapter(context);
		BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		// No adapter, or no LE scanner from it, returns false without scanning.
		if (scanner == null)
			return false;
		scanner.startScan(new ScanCallback()
		{
			@Override
			public void onScanResult(int callbackType, ScanResult result)
			{
				// Every result is posted as message what 0 with the device as obj, one message per
				// callback; nothing here drops repeats of the same device.
				handler.obtainMessage(0, result.getDevice()).sendToTarget();
			}
		});
		return true;
	}
}
