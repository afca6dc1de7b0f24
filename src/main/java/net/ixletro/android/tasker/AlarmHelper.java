/*
 * Keeps a time window in minutes of the day and decides whether it holds at a given minute:
 * isActiveAt uses the fixed times only, while isActiveNow and nextOccurrence also read
 * variable-held times through VariableStore. pack and the BundleReader constructor mirror each
 * other under the same short keys, so a key changed in one must be changed in the other. For
 * scheduling, nextOccurrence scans minute by minute for the next change, and getAlarmMode and
 * setAlarm turn that into an AlarmManager alarm.
 */
package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Calendar;

/**
 * The time context of a profile (slot 1): an optional from and to time of day, each a fixed
 * hour and minute or the name of a variable holding the time, and an optional repeat (type 1
 * every N hours, type 2 every N minutes; type 0 no repeat). A new one has from and to at the
 * current time.
 */
public class AlarmHelper extends ProfileContext
{
	private static final int MINUTES_PER_DAY = 24 * 60;

	/**
	 * False means the window starts at midnight; true with fromVariable set means the start is
	 * read from that variable.
	 */
	private boolean hasFrom = true;
	private int fromHour;
	private int fromMinute;
	private String fromVariable = null;

	private boolean hasTo = true;
	private int toHour;
	private int toMinute;
	private String toVariable = null;

	private int repeatType = 0;
	private int repeatValue = 1;

	private String label = null;

	public AlarmHelper()
	{
		super(1);
		Calendar now = Calendar.getInstance();
		fromHour = toHour = now.get(Calendar.HOUR_OF_DAY);
		fromMinute = toMinute = now.get(Calendar.MINUTE);
	}

	public AlarmHelper(BundleReader r)
	{
		super(1);
		// A bundle without "hf" or "ht" reads as having no end (default false), unlike a new
		// context, where both ends are set.
		hasFrom = r.getBoolean("hf", false);
		fromHour = r.getInt("fh", 0);
		fromMinute = r.getInt("fm", 0);
		fromVariable = r.getString("fv");
		hasTo = r.getBoolean("ht", false);
		toHour = r.getInt("th", 0);
		toMinute = r.getInt("tm", 0);
		toVariable = r.getString("tv");
		repeatType = r.getInt("rt", 0);
		// "rv" defaults to 1, matching the no-repeat pair (0, 1).
		repeatValue = r.getInt("rv", 1);
		label = r.getString("label");
	}

	@Override
	public BundleReader pack(int flags)
	{
		return new BundleReader()
			.put("hf", hasFrom).put("fh", fromHour).put("fm", fromMinute).put("fv", fromVariable)
			.put("ht", hasTo).put("th", toHour).put("tm", toMinute).put("tv", toVariable)
			.put("rt", repeatType).put("rv", repeatValue)
			.put("label", label);
	}

	public boolean hasFrom()
	{
		return hasFrom;
	}

	public boolean fromIsVariable()
	{
		return fromVariable != null;
	}

	public String getFromVariable()
	{
		return fromVariable;
	}

	public int getFromHour()
	{
		return fromHour;
	}

	public int getFromMinute()
	{
		return fromMinute;
	}

	/**
	 * Clearing the variable makes the fixed time take over, and fromIsVariable turns false.
	 */
	public void setFrom(int hour, int minute)
	{
		hasFrom = true;
		fromHour = hour;
		fromMinute = minute;
		fromVariable = null;
	}

	/**
	 * The fixed hour and minute are kept but ignored while a variable is set.
	 */
	public void setFromVariable(String name)
	{
		hasFrom = true;
		fromVariable = name;
	}

	/**
	 * The hour and minute remain, but with hasFrom false the start counts as midnight (0).
	 */
	public void clearFrom()
	{
		hasFrom = false;
		fromVariable = null;
	}

	public boolean hasTo()
	{
		return hasTo;
	}

	public boolean toIsVariable()
	{
		return toVariable != null;
	}

	public String getToVariable()
	{
		return toVariable;
	}

	public int getToHour()
	{
		return toHour;
	}

	public int getToMinute()
	{
		return toMinute;
	}

	public void setTo(int hour, int minute)
	{
		hasTo = true;
		toHour = hour;
		toMinute = minute;
		toVariable = null;
	}

	public void setToVariable(String name)
	{
		hasTo = true;
		toVariable = name;
	}

	public void clearTo()
	{
		hasTo = false;
		toVariable = null;
	}

	public boolean hasRepeat()
	{
		return repeatType != 0;
	}

	public int getRepeatType()
	{
		return repeatType;
	}

	public int getRepeatValue()
	{
		return repeatValue;
	}

	// (0, 1) is no repeat
	public void setRepeat(int type, int value)
	{
		repeatType = type;
		repeatValue = value;
	}

	public boolean hasLabel()
	{
		return !TextUtils.isEmpty(label);
	}

	public String getLabel()
	{
		return label;
	}

	public boolean referencesVariable(String name)
	{
		// The name must not be null; a null field compares as not equal.
		return name.equals(fromVariable) || name.equals(toVariable);
	}

	/**
	 * Whether the fixed times hold at this time of day (times held in variables are the
	 * monitor's to resolve first). No from means from midnight, no to means to 23:59, both
	 * ends included; a window whose to is before its from runs across midnight. With a repeat
	 * only the window's start and each step after it hold.
	 */
	public boolean isActiveAt(int hour, int minute)
	{
		// Example: from 22:00 to 06:30 gives start 1320 and end 390; at 23:15 the time is 1395,
		// and since start is after end the across-midnight test applies and holds.
		return holdsAt(hasFrom ? fromHour * 60 + fromMinute : 0, hasTo ? toHour * 60 + toMinute : MINUTES_PER_DAY - 1, hour * 60 + minute);
	}

	// start and end in minutes of the day; -1 for an end whose variable holds no time, which never holds
	private boolean holdsAt(int start, int end, int time)
	{
		if (start < 0 || end < 0)
			return false;
		// Same-day windows need start ≤ time ≤ end; wrapped windows need either the late part or
		// the early part, e.g. 1320..390 holds at 100.
		boolean inWindow = start <= end ? time >= start && time <= end : time >= start || time <= end;
		if (!inWindow || !hasRepeat())
			return inWindow;
		// Type 1 counts hours, so every 2 hours is a step of 120 minutes; any other nonzero type
		// counts minutes.
		int step = repeatType == 1 ? repeatValue * 60 : repeatValue;
		// The distance from the start is wrapped by a day so steps continue past midnight: for
		// start 1320 and step 120 at 00:00, (0 - 1320 + 1440) % 1440 = 120, and 120 % 120 = 0, so
		// it holds.
		return (time - start + MINUTES_PER_DAY) % MINUTES_PER_DAY % step == 0;
	}

	// --- for the monitor

	public static final int MODE_EXACT = 1;
	public static final int MODE_EXACT_IDLE = 2;

	// from or to in minutes of the day, a variable's time read now; -1 when the variable holds none
	private int minutes(Context context, boolean from)
	{
		String variable = from ? fromVariable : toVariable;
		if (variable == null)
			return from ? (hasFrom ? fromHour * 60 + fromMinute : 0) : (hasTo ? toHour * 60 + toMinute : MINUTES_PER_DAY - 1);
		// A variable without a parsable time gives -1, which holdsAt turns into false.
		return parseTime(VariableStore.getValue(context, variable));
	}

	// "H:MM" or "H.MM" as minutes of the day, -1 for anything else
	static int parseTime(String text)
	{
		// Examples: "7:05" gives 425 and "7" gives 420; "7:5:1" and "24:00" give -1. Null or empty
		// input fails parsing and gives -1.
		String[] parts = text == null ? new String[0] : text.trim().split("[:.]");
		try {
			int h = Integer.parseInt(parts[0]), m = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			return parts.length <= 2 && h >= 0 && h < 24 && m >= 0 && m < 60 ? h * 60 + m : -1;
		}
		catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return -1;
		}
	}

	private boolean holdsAt(Context context, int time)
	{
		return holdsAt(minutes(context, true), minutes(context, false), time);
	}

	// whether it holds at this minute (times in variables read now); the context is marked so
	public boolean isActiveNow(Context context)
	{
		Calendar now = Calendar.getInstance();
		boolean active = holdsAt(context, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
		// The result is stored on the context as well as returned.
		setActive(active);
		return active;
	}

	// a repeating context holds only at the minute of each step: once that is handled it holds no more
	public void reset()
	{
		// A context without a repeat keeps its mark until the next isActiveNow.
		if (hasRepeat())
			setActive(false);
	}

	/**
	 * The next minute after start at which the time context can change (start or end of its
	 * window, the minute after its to time, a repeat step), or the next midnight when that comes
	 * first, as a day context changes then; without a time context (a day context only) the next
	 * midnight. The result has the given second and millisecond.
	 */
	public static Calendar nextOccurrence(Context context, Calendar start, AlarmHelper helper, int second, int millis)
	{
		int now = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
		// The bound is the minutes left until midnight, e.g. 50 at 23:10; because d stays below
		// it, now + d never passes 1439.
		int ahead = MINUTES_PER_DAY - now;
		if (helper != null) {
			boolean holdsNow = helper.holdsAt(context, now);
			for (int d = 1; d < ahead; d++) {
				boolean holds = helper.holdsAt(context, now + d);
				// The scan stops at the first minute whose answer differs from the current one, or
				// at any holding minute of a repeating context, since each repeat step is its own
				// firing.
				if (holds != holdsNow || holds && helper.hasRepeat()) {
					ahead = d;
					break;
				}
			}
		}
		Calendar next = (Calendar) start.clone();
		next.set(Calendar.SECOND, second);
		next.set(Calendar.MILLISECOND, millis);
		// Adding the minutes lets Calendar roll the date: 23:10 plus 50 becomes 00:00 of the next
		// day, with the given second and millisecond.
		next.add(Calendar.MINUTE, ahead);
		return next;
	}

	// how exact an alarm must be: with the screen off the device may be idle, which a plain exact alarm does not wake
	public static int getAlarmMode(Context context, boolean screenOn)
	{
		return screenOn ? MODE_EXACT : MODE_EXACT_IDLE;
	}

	// sets the alarm as exact as the mode asks and the app may (Android 12 on: exact alarms need leave)
	public static void setAlarm(AlarmManager am, int type, long when, PendingIntent operation, int mode, String tag)
	{
		Logger.debug(tag, "set alarm for " + when + " mode " + mode);
		// On API 31 and above without exact-alarm permission the alarm falls back to the inexact
		// while-idle form; the idle-exact call needs API 23, and below that, plain setExact is
		// used.
		if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
			am.setAndAllowWhileIdle(type, when, operation);
		else if (mode == MODE_EXACT_IDLE && Build.VERSION.SDK_INT >= 23)
			am.setExactAndAllowWhileIdle(type, when, operation);
		else
			am.setExact(type, when, operation);
	}
}
