package net.ixletro.android.tasker;

import java.util.Calendar;

/**
 * The day context of a profile (slot 2): the days it holds on, as bit sets of week days
 * (bit 0 Sunday ... bit 6 Saturday), days of the month (bit 0 the 1st ... bit 30 the 31st) and
 * months (bit 0 January ... bit 11 December). An empty set does not restrict.
 */
public class ConditionTimer extends ProfileContext
{
	private final int weekDays;
	private final int monthDays;
	private final int months;

	public ConditionTimer(int weekDays, int monthDays, int months)
	{
		super(2);
		this.weekDays = weekDays;
		this.monthDays = monthDays;
		this.months = months;
	}

	public ConditionTimer(BundleReader r)
	{
		this(r.getInt("wd", 0), r.getInt("md", 0), r.getInt("mo", 0));
	}

	@Override
	public BundleReader pack(int flags)
	{
		return new BundleReader().put("wd", weekDays).put("md", monthDays).put("mo", months);
	}

	public boolean matches(Calendar day)
	{
		// Tuesday has DAY_OF_WEEK 3, and 3 minus SUNDAY (1) gives bit 2; the 15th gives bit 14;
		// March, MONTH 2, gives bit 2.
		return holds(weekDays, day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)
			&& holds(monthDays, day.get(Calendar.DAY_OF_MONTH) - 1)
			&& holds(months, day.get(Calendar.MONTH) - Calendar.JANUARY);
	}

	// due when today's match no longer agrees with the context's active mark, which then takes today's match
	public boolean checkDue()
	{
		// Reports each change only once, so a second call on the same day returns false.
		boolean today = matches(Calendar.getInstance());
		if (today == isActive())
			return false;
		setActive(today);
		return true;
	}

	private static boolean holds(int set, int bit)
	{
		return set == 0 || (set & (1 << bit)) != 0;
	}
}
