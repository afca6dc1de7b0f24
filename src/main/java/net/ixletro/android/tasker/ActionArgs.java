package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;

import java.util.List;

/**
 * A state context of a profile (slots 4 to 6): a state code with its arguments, which can be
 * inverted (the context holds while the state does not).
 */
public class ActionArgs extends ArgContext
{
	private boolean inverted = false;
	// the conditions of a state that is a set of conditions (code 165)
	private SourceWrapper extra = null;

	// a new state of the code, with its args and their defaults from the registry
	public ActionArgs(int code)
	{
		super(4, code);
		ArgHelper.initArgs(this, code);
	}

	public ActionArgs(BundleReader r)
	{
		super(4, r);
		inverted = r.getBoolean("inv", false);
		BundleReader c = r.getReader("cond");
		if (c != null)
			extra = new SourceWrapper(c);
	}

	@Override
	public BundleReader pack(int flags)
	{
		return packArgs().put("inv", inverted).put("cond", extra == null ? null : extra.pack(flags));
	}

	// another code takes that code's args
	@Override
	public void setCode(int code)
	{
		if (code != getCode()) {
			clearArgs();
			extra = null;
			ArgHelper.initArgs(this, code);
		}
		super.setCode(code);
	}

	public String getName()
	{
		return ArgHelper.getName(getCode());
	}

	public String getArgLabel(Resources res, int index)
	{
		return ArgHelper.getArgLabel(res, getCode(), index);
	}

	// the page of its help, null for none
	public String getHelpPage()
	{
		return ArgHelper.getHelpPage(getCode());
	}

	public void setExtra(SourceWrapper conditions)
	{
		extra = conditions;
	}

	@Override
	public boolean hasConditions()
	{
		return extra != null && extra.size() > 0;
	}

	@Override
	public SourceWrapper conditions()
	{
		return extra;
	}

	/**
	 * For the Bluetooth state (code 4): the device has one of the names of arg 0 and one of the
	 * addresses of arg 1 (several are split by "/"; an empty arg takes any).
	 */
	public boolean matchesDevice(Context context, BluetoothDevice device)
	{
		return matchesOne(getStringArg(0).getValue(), device.getName())
			&& matchesOne(getStringArg(1).getValue(), device.getAddress());
	}

	private static boolean matchesOne(String wanted, String value)
	{
		if (wanted == null || wanted.trim().length() == 0)
			return true;
		for (String one : wanted.split("/"))
			if (one.trim().equalsIgnoreCase(value == null ? "" : value.trim()))
				return true;
		return false;
	}

	public boolean isInverted()
	{
		return inverted;
	}

	public void setInverted(boolean inverted)
	{
		this.inverted = inverted;
	}

	// true when a text argument holds the variable
	public boolean referencesVariable(String name)
	{
		for (int i = 0; i < getArgCount(); i++) {
			String text = getArgType(i) == 1 ? getStringArg(i).getValue() : null;
			// the name as a whole word: "%WIFI" is in "at %WIFI.", not in "%WIFII"
			for (int at = text == null ? -1 : text.indexOf(name); at != -1; at = text.indexOf(name, at + 1)) {
				int end = at + name.length();
				if (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')
					return true;
			}
		}
		return false;
	}

	/**
	 * Reads a cell list, one cell a line as "id / signal" or just "id"; a trailing " <" (the
	 * current cell's mark) is ignored. Adds the ids to names when it is not null. False when a
	 * line has no id, a space inside its id, or a signal that is not a number.
	 */
	public static boolean parseCells(String text, List names)
	{
		for (String line : text.split("\n")) {
			line = line.replace(" <", "").trim();
			if (line.length() == 0)
				continue;
			String[] parts = line.split("/", -1);
			String id = parts[0].trim();
			if (id.length() == 0 || id.contains(" ") || parts.length > 2)
				return false;
			if (parts.length == 2 && !parts[1].trim().matches("-?\\d+"))
				return false;
			if (names != null)
				names.add(id);
		}
		return true;
	}
}
