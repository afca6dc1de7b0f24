/*
 * Holds an optional string argument and round-trips it through a BundleReader under key v.
 */
package net.ixletro.android.tasker;

/**
 * A string argument of an action or context; unset until it is given a value.
 */
public class ArgSpec
{
	private String value = null;

	public ArgSpec()
	{
	}

	public ArgSpec(String value)
	{
		this.value = value;
	}

	public ArgSpec(BundleReader r)
	{
		value = r.getString("v");
	}

	public BundleReader pack(int flags)
	{
		// A null value is not written, so key v is absent and the rebuilt arg reads back as unset.
		return new BundleReader().put("v", value);
	}

	public boolean isSet()
	{
		return value != null;
	}

	public String getValue()
	{
		return value;
	}
}
