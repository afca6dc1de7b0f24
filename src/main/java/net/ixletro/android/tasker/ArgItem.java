/*
 * Holds one int argument that is either a fixed number or a variable name, and round-trips it
 * through a BundleReader: pack writes it and the BundleReader constructor rebuilds it.
 */
package net.ixletro.android.tasker;

/**
 * An int argument of an action or context: a number, or instead the name of a variable that
 * gives the number when it runs. Neither is set until the arg is given one.
 */
public class ArgItem
{
	private boolean set = false;
	private int value = 0;
	private String variable = null;

	public ArgItem()
	{
	}

	public ArgItem(int value)
	{
		this.value = value;
		set = true;
	}

	public ArgItem(BundleReader r)
	{
		// Whether a number is set follows the presence of key v, which pack writes only when set,
		// so an unset arg stays unset after a round trip.
		set = r.has("v");
		value = r.getInt("v", 0);
		variable = r.getString("var");
	}

	public BundleReader pack(int flags)
	{
		// put skips a null variable, so key var is absent and reads back as null.
		BundleReader r = new BundleReader().put("var", variable);
		if (set)
			r.put("v", value);
		return r;
	}

	// a number is set (a variable is not a number)
	public boolean isSet()
	{
		return set;
	}

	public int getValue()
	{
		return value;
	}

	public String getValueString()
	{
		return Integer.toString(value);
	}

	public boolean isVariable()
	{
		return variable != null;
	}

	public String getVariable()
	{
		return variable;
	}

	// the variable takes the place of the number
	public void setVariable(String variable)
	{
		this.variable = variable;
		set = false;
	}
}
