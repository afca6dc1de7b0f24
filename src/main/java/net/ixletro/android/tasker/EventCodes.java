/*
 * Answers questions about action and event codes from fixed tables. SETTING_CODES and
 * SETTING_NAMES are parallel arrays matched by index, PSEUDO_SETTINGS is scanned in order, and
 * receiverClassName maps the two event codes that have manifest receivers.
 */
package net.ixletro.android.tasker;

import android.provider.Settings;

/**
 * Action codes as the settings snapshot of a profile sees them (which device setting an action
 * changes, which action runs another task), and the manifest receiver that serves an event code.
 */
public class EventCodes
{
	// the actions that set a device setting, with the name of that setting in the system table
	private static final int[] SETTING_CODES = { 806, 808, 810, 812, 820 };
	/**
	 * Entry i names the setting of SETTING_CODES[i]: 810 sits at index 2, so settingName(810)
	 * gives SCREEN_BRIGHTNESS. Both arrays must keep the same length and order.
	 */
	private static final String[] SETTING_NAMES = {
		Settings.System.ACCELEROMETER_ROTATION,
		Settings.System.SCREEN_BRIGHTNESS_MODE,
		Settings.System.SCREEN_BRIGHTNESS,
		Settings.System.SCREEN_OFF_TIMEOUT,
		Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
	};

	// the actions whose settings the monitor reads by other means (MonitorService.saveSetting)
	private static final int[] PSEUDO_SETTINGS = {
		95, 97, 109, 113, 114, 150, 173, 175, 254, 256, 258, 294, 295, 296, 301, 303, 304, 305, 306, 307, 308, 309,
		310, 311, 312, 323, 331, 332, 425, 433, 439, 457, 511, 732, 735, 915, 988, 989,
	};

	// "Perform Task": arg 0 is the name of the task it runs
	public static final int PERFORM_TASK = 130;

	/**
	 * True exactly when the code is one of SETTING_CODES.
	 */
	public static boolean isSystemSetting(int actionCode)
	{
		return settingName(actionCode) != null;
	}

	public static boolean isPseudoSetting(int actionCode)
	{
		// A plain scan of the table; a code listed twice changes nothing.
		for (int code : PSEUDO_SETTINGS)
			if (code == actionCode)
				return true;
		return false;
	}

	// the setting an action code changes, null for none
	static String settingName(int actionCode)
	{
		for (int i = 0; i < SETTING_CODES.length; i++)
			if (SETTING_CODES[i] == actionCode)
				return SETTING_NAMES[i];
		return null;
	}

	public static boolean callsTask(int actionCode)
	{
		return actionCode == PERFORM_TASK;
	}

	// null for an event no manifest receiver serves
	public static String receiverClassName(int eventCode)
	{
		// Every other code, an unknown one included, gives null.
		switch (eventCode) {
			case 6:
				return ReceiverStaticPhoneState.class.getName();
			case 461:
				return ReceiverStaticNotification.class.getName();
			default:
				return null;
		}
	}
}
