/*
 * Three modes in a fixed order; the setting stores the ordinal and the labels come by index, so
 * reordering changes saved choices.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

// When the monitor uses clock alarms for time checks; the "clock_alarm" setting keeps the ordinal,
// and AlarmHelper.getLabels names the modes in this order.
public enum ClockAlarmMode
{
	Never,
	WhenOff,
	Always;

	/**
	 * 0 is the ordinal of Never.
	 */
	public static final int DEFAULT_MODE = 0;

	// the modes' names, by ordinal
	public static String [] getLabels(Resources res)
	{
		return res.getStringArray(R.array.clock_alarm_modes);
	}
}
