package net.ixletro.android.tasker;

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
		hasFrom = r.getBoolean("hf", false);
		fromHour = r.getInt("fh", 0);
		fromMinute = r.getInt("fm", 0);
		fromVariable = r.getString("fv");
		hasTo = r.getBoolean("ht", false);
		toHour = r.getInt("th", 0);
		toMinute = r.getInt("tm", 0);
		toVariable = r.getString("tv");
		repeatType = r.getInt("rt", 0);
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

	public void setFrom(int hour, int minute)
	{
		hasFrom = true;
		fromHour = hour;
		fromMinute = minute;
		fromVariable = null;
	}

	public void setFromVariable(String name)
	{
		hasFrom = true;
		fromVariable = name;
	}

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
		int start = hasFrom ? fromHour * 60 + fromMinute : 0;
		int end = hasTo ? toHour * 60 + toMinute : MINUTES_PER_DAY - 1;
		int time = hour * 60 + minute;
		boolean inWindow = start <= end ? time >= start && time <= end : time >= start || time <= end;
		if (!inWindow || !hasRepeat())
			return inWindow;
		int step = repeatType == 1 ? repeatValue * 60 : repeatValue;
		return (time - start + MINUTES_PER_DAY) % MINUTES_PER_DAY % step == 0;
	}
}
