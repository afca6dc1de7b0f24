/*
 * Adds to a set the class codes of every attached USB device and of each of its interfaces.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Set;

// the classes of the USB devices attached (8 is mass storage), as state code 150 compares them
public class USBHandler
{
	public static void addConnectedCodes(Context context, Set codes)
	{
		UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (um == null)
			return;
		for (UsbDevice device : um.getDeviceList().values()) {
			// Composite devices give their class per interface, so both levels go in, and the set
			// drops repeats.
			codes.add(device.getDeviceClass());
			for (int i = 0; i < device.getInterfaceCount(); i++)
				codes.add(device.getInterface(i).getInterfaceClass());
		}
	}
}
