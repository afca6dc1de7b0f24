/*
 * Looks states up in one table whose rows hold a code, a log name, and a first and second
 * broadcast action. getName, getAction and getSecondaryAction each find the row by a linear scan
 * and read one column, with null for a missing broadcast. isNonBroadcast looks only at the first
 * broadcast. Several states share a broadcast: the connectivity change serves net type, wifi
 * connected and ethernet, and the battery change serves level and temperature. One broadcast can
 * therefore concern several states.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

/**
 * State codes (profile slots 4 to 6) as the monitor watches them: a name for the log, and the
 * broadcasts (up to two) whose arrival may change the state; a state without a broadcast is
 * sampled by a monitor (sensors, scans, polls) or asked of a plugin.
 */
public class EventNames
{
	// code, name, broadcast action, second broadcast action
	private static final Object[][] STATES = {
		{ 2, "BT on", BluetoothAdapter.ACTION_STATE_CHANGED, null },
		{ 3, "BT connected", BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED },
		{ 4, "BT near", null, null },
		{ 5, "calendar", null, null },
		{ 7, "cell near", null, null },
		{ 10, "power", Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED },
		{ 12, "HDMI", "android.intent.action.HDMI_PLUGGED", null },
		{ 14, "power save", "android.os.action.POWER_SAVE_MODE_CHANGED", null },
		{ 16, "device idle", "android.os.action.DEVICE_IDLE_MODE_CHANGED", null },
		{ 30, "headset", Intent.ACTION_HEADSET_PLUG, null },
		{ 40, "call", Intent.ACTION_NEW_OUTGOING_CALL, android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED },
		{ 50, "keyboard", Intent.ACTION_CONFIGURATION_CHANGED, null },
		{ 80, "dock", Intent.ACTION_DOCK_EVENT, null },
		{ 100, "airplane", Intent.ACTION_AIRPLANE_MODE_CHANGED, null },
		{ 103, "light", null, null },
		{ 104, "pressure", null, null },
		{ 105, "media button", Intent.ACTION_MEDIA_BUTTON, null },
		{ 106, "magnet", null, null },
		{ 107, "missed call", null, null },
		{ 110, "net type", "android.net.conn.CONNECTIVITY_CHANGE", null },
		{ 120, "orientation", null, null },
		{ 122, "display orientation", Intent.ACTION_CONFIGURATION_CHANGED, null },
		{ 123, "display on", Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF },
		{ 125, "proximity", null, null },
		{ 135, "auto-sync", null, null },
		{ 140, "battery level", Intent.ACTION_BATTERY_CHANGED, null },
		{ 141, "battery temperature", Intent.ACTION_BATTERY_CHANGED, null },
		{ 142, "profile active", null, null },
		{ 143, "task timer", null, null },
		{ 145, "signal strength", null, null },
		{ 147, "unread text", null, null },
		{ 148, "pen", "com.samsung.pen.INSERT", null },
		{ 149, "air button", "com.sec.android.intent.action.AIR_BUTTON", null },
		{ 150, "USB", "android.hardware.usb.action.USB_DEVICE_ATTACHED", "android.hardware.usb.action.USB_DEVICE_DETACHED" },
		{ 154, "user", Intent.ACTION_USER_FOREGROUND, Intent.ACTION_USER_BACKGROUND },
		{ 160, "wifi connected", "android.net.conn.CONNECTIVITY_CHANGE", "android.net.wifi.STATE_CHANGE" },
		{ 161, "ethernet", "android.net.conn.CONNECTIVITY_CHANGE", null },
		{ 165, "variable value", "net.ixletro.android.tasker.VSETUM", "net.ixletro.android.tasker.VCLEARUM" },
		{ 170, "wifi near", null, null },
		{ 175, "dreaming", Intent.ACTION_DREAMING_STARTED, Intent.ACTION_DREAMING_STOPPED },
		{ 180, "temperature", null, null },
		{ 182, "heart rate", null, null },
		{ 185, "humidity", null, null },
		{ 195, "NFC", "android.nfc.action.ADAPTER_STATE_CHANGED", null },
	};

	/**
	 * Codes are compared after unboxing the row's first entry, so that entry must be an Integer.
	 * The first row with the code wins, and null is returned when none has it.
	 */
	private static Object[] find(int code)
	{
		for (Object[] state : STATES)
			if ((Integer) state[0] == code)
				return state;
		return null;
	}

	public static String getName(int code)
	{
		Object[] state = find(code);
		// An unknown code still gets a name for the log, such as "state 999".
		return state == null ? "state " + code : (String) state[1];
	}

	public static String getAction(int code)
	{
		Object[] state = find(code);
		// null both for a state without a broadcast and for a code not in the table.
		return state == null ? null : (String) state[2];
	}

	public static String getSecondaryAction(int code)
	{
		Object[] state = find(code);
		return state == null ? null : (String) state[3];
	}

	// no broadcast tells of a change of this state (a plugin's state included)
	public static boolean isNonBroadcast(int code)
	{
		// Codes missing from the table also count, since getAction gives null for them.
		return getAction(code) == null;
	}
}
