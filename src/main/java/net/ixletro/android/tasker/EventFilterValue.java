/*
 * Compares an event value, read as an integer, with matchValue using the chosen FilterType, and
 * stores the type by its ordinal.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * An event filter on a number (a stroke's length, a new slider value): any, or equal to, less or
 * greater than the match value.
 */
public class EventFilterValue extends EventFilter
{
	private FilterType filterType = FilterType.Any;
	private int matchValue = 0;

	public EventFilterValue()
	{
	}

	EventFilterValue(BundleReader r)
	{
		// The ordinal that pack stored indexes FilterType.values(), so reordering FilterType
		// changes the meaning of filters already stored.
		filterType = FilterType.values()[r.getInt("ft", 0)];
		matchValue = r.getInt("mv", 0);
	}

	@Override
	BundleReader pack(int flags)
	{
		// "kind" = "value" lets EventFilter.fromData pick this class when the filter is read back.
		return new BundleReader().put("kind", "value").put("ft", filterType.ordinal()).put("mv", matchValue);
	}

	// the FilterType's position in the spinner
	public int getFilterType()
	{
		return filterType.ordinal();
	}

	public void setFilterType(FilterType filterType)
	{
		this.filterType = filterType;
	}

	public int getMatchValue()
	{
		return matchValue;
	}

	public void setMatchValue(int matchValue)
	{
		this.matchValue = matchValue;
	}

	public static String[] getFilterLabels(Resources res)
	{
		return res.getStringArray(R.array.event_filter_types);
	}

	@Override
	boolean matches(String value)
	{
		int v;
		try {
			// A value that is not a whole number passes only an Any filter. With Less and a match
			// value of 10, "7" passes, while "12" and "abc" do not.
			v = Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			return filterType == FilterType.Any;
		}
		switch (filterType)
		{
		case Equal: return v == matchValue;
		case Less: return v < matchValue;
		case Greater: return v > matchValue;
		default: return true;
		}
	}
}
