/*
 * Holds an optional int that serves both as a switch and as a choice index, and round-trips it
 * through a BundleReader under key v.
 */
package net.ixletro.android.tasker;

/**
 * A bool argument of an action or context: on or off, or for an arg shown as a list of values
 * the index of the chosen one (0 is off); unset until it is given one.
 */
public class ArgValue
{
	private boolean set = false;
	private int value = 0;

	public ArgValue()
	{
	}

	public ArgValue(int value)
	{
		this.value = value;
		set = true;
	}

	public ArgValue(BundleReader r)
	{
		// Set follows the presence of v, which pack writes only when set.
		set = r.has("v");
		value = r.getInt("v", 0);
	}

	public BundleReader pack(int flags)
	{
		BundleReader r = new BundleReader();
		if (set)
			r.put("v", value);
		return r;
	}

	public boolean isSet()
	{
		return set;
	}

	public boolean isOn()
	{
		// Any non-zero index counts as on, so choice 2 is on as well as choice 1.
		return value != 0;
	}

	// the index of the chosen value
	public int getInt()
	{
		return value;
	}
}
