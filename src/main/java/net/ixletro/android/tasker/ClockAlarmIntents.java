/*
 * Holds the broadcast actions to listen for, one per clock app; reordering them changes which app
 * a saved arg 0 means.
 */
package net.ixletro.android.tasker;

// what alarm clock apps broadcast when an alarm goes off: the index in ACTIONS is event 428's arg 0
public class ClockAlarmIntents
{
	public static final String[] ACTIONS = {
		"com.android.deskclock.ALARM_ALERT",
		"com.android.alarmclock.ALARM_ALERT",
		"com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT",
		"org.kaloersoftware.kaloerclock.intents.ALARM_ALERT",
	};
}
