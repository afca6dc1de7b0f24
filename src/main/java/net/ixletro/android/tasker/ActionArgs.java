/*
 * Holds a state context's code, arguments, inversion flag and optional nested conditions. It packs
 * them into a BundleReader and rebuilds them from one, and at run time it decides whether the
 * state holds. The monitor passes sampled string arrays to matchesSamples, which dispatches on the
 * code in holds, applies inversion, records the result with setActive and reports whether it
 * changed. Text args are expanded through VariableStore before any pattern match, and an empty
 * pattern matches everything. A plugin's answers and variables are carried over to reloaded data
 * through copyFrom and copyStateFrom.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A state context of a profile (slots 4 to 6): a state code with its arguments, which can be
 * inverted (the context holds while the state does not).
 */
public class ActionArgs extends ArgContext
{
	/**
	 * Flips the result of holds in matchesSamples; it is packed under the key "inv".
	 */
	private boolean inverted = false;
	// the conditions of a state that is a set of conditions (code 165)
	private SourceWrapper conditions = null;

	// a new state of the code, with its args and their defaults from the registry
	public ActionArgs(int code)
	{
		super(4, code);
		ArgHelper.initArgs(this, code);
	}

	public ActionArgs(BundleReader r)
	{
		super(4, r);
		// Missing keys read as not inverted and no conditions, so data packed without them still
		// loads.
		inverted = r.getBoolean("inv", false);
		BundleReader c = r.getReader("cond");
		if (c != null)
			conditions = new SourceWrapper(c);
	}

	@Override
	public BundleReader pack(int flags)
	{
		// The conditions are packed with the same flags as the context, or as null when there are
		// none.
		return packArgs().put("inv", inverted).put("cond", conditions == null ? null : conditions.pack(flags));
	}

	// another code takes that code's args
	@Override
	public void setCode(int code)
	{
		// Setting the same code keeps the args. A different code drops the args and the conditions
		// before taking the new code's defaults.
		if (code != getCode()) {
			clearArgs();
			conditions = null;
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

	public void setConditions(SourceWrapper conditions)
	{
		this.conditions = conditions;
	}

	@Override
	public boolean hasConditions()
	{
		// An empty conditions wrapper counts the same as none.
		return conditions != null && conditions.size() > 0;
	}

	@Override
	public SourceWrapper conditions()
	{
		return conditions;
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
			// Only string args (type 1) are searched; any other type gives null, which skips the
			// inner loop.
			String text = getArgType(i) == 1 ? getStringArg(i).getValue() : null;
			// the name as a whole word: "%WIFI" is in "at %WIFI.", not in "%WIFII"
			for (int at = text == null ? -1 : text.indexOf(name); at != -1; at = text.indexOf(name, at + 1)) {
				int end = at + name.length();
				// Example: for "%WIFI", the text "%WIFI_2" does not match, because '_' continues
				// the name the same way a letter or digit would.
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
		// text must not be null. Blank lines are skipped, so an empty text is a valid empty list.
		for (String line : text.split("\n")) {
			// Example: "1234 / -80 <" becomes "1234 / -80", which gives id "1234" and signal
			// "-80".
			line = line.replace(" <", "").trim();
			if (line.length() == 0)
				continue;
			// The -1 limit keeps an empty part after a trailing slash, so "123/" has a second part
			// "" and fails the number check; "a/b/c" has three parts and fails as well.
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

	// --- for the monitor

	// what a plugin (a plugin state code) last answered, and the variables it gave
	private Object stateValue = null;
	private Bundle pluginVariables = null;

	// text arg index with its variables replaced, "" when unset
	public String getString(Context context, int index)
	{
		String text = getStringArg(index).getValue();
		// Unset text becomes "" so that callers can test length() without a null check.
		return text == null ? "" : VariableStore.replaceVariables(context, text);
	}

	/**
	 * Before a Wi-Fi or Bluetooth scan has results: a context that holds keeps holding while its
	 * radio is on or being turned on for the scan.
	 */
	public boolean assumesMatch()
	{
		// Only the last result is returned, so whatever the context was before the scan is kept
		// until results arrive.
		return isActive();
	}

	// Wi-Fi near: no lowest signal level is set (arg 3)
	public boolean ignoresSignalLevel()
	{
		return !getIntArg(3).isSet();
	}

	// Bluetooth near: a paired device fits the name (arg 0) and address (arg 1) patterns
	public boolean matchesDevice(Context context, BluetoothDevice device)
	{
		String name;
		try {
			// getName can throw SecurityException when the app lacks Bluetooth permission. The
			// name is then unknown, and only an empty name pattern fits it.
			name = device.getName();
		}
		catch (SecurityException e) {
			name = null;
		}
		return fitsDevice(context, name, device.getAddress());
	}

	// Bluetooth near: a device a scan found fits the name and address patterns
	public boolean matchesDevice(Context context, ActiveTimer device)
	{
		// A scanned device's key is what gets matched against the address pattern (arg 1).
		return fitsDevice(context, device.getName(), device.getKey());
	}

	private boolean fitsDevice(Context context, String name, String address)
	{
		return fits(getString(context, 0), name) && fits(getString(context, 1), address);
	}

	// an empty pattern fits anything
	private static boolean fits(String pattern, String value)
	{
		// A null value fails any non-empty pattern; the matching itself is left to PatternMatcher.
		return pattern.length() == 0 || value != null && PatternMatcher.matches(pattern, value);
	}

	public Object getStateValue()
	{
		return stateValue;
	}

	public void setStateValue(Object value)
	{
		stateValue = value;
	}

	// takes a plugin's last variables from the same context of older data
	public void copyFrom(ActionArgs older)
	{
		// Only the plugin variables are taken here; stateValue and the active flag stay as they
		// are, and copyStateFrom is what takes the active flag.
		pluginVariables = older.pluginVariables;
	}

	// takes whether the same context of older data held
	public void copyStateFrom(ActionArgs older)
	{
		setActive(older.isActive());
	}

	public Bundle getPluginVariables()
	{
		return pluginVariables;
	}

	public void setPluginVariables(Bundle variables)
	{
		pluginVariables = variables;
	}

	// the variables the text args name or refer to
	public List<String> getVariableNames()
	{
		Set<String> names = new LinkedHashSet<>();
		for (int i = 0; i < getArgCount(); i++)
			if (getArgType(i) == 1)
				VariableStore.findVariables(getStringArg(i).getValue(), names);
		return new ArrayList<>(names);
	}

	/**
	 * Checks the state's current values, as the monitor samples them for this context's code
	 * (states, names, values, freqs: see MonitorService.handleStateChanges), against the args, marks
	 * the context active or not (the opposite when inverted) and tells whether that changed (or it
	 * was not checked before). Without a value the state is unknown and does not hold.
	 */
	public boolean matchesSamples(Context context, String[] states, String[] names, String[] values, String[] freqs)
	{
		// When the state is unknown, holds gives false, so an inverted context then holds.
		boolean holds = holds(context, states, names, values) != inverted;
		// A check time of 0 is taken to mean never checked, so the first check always reports a
		// change, even when the result equals the initial active flag.
		boolean changed = holds != isActive() || getCheckTime() == 0;
		setActive(holds);
		return changed;
	}

	private boolean holds(Context context, String[] states, String[] names, String[] values)
	{
		switch (getCode()) {
			case 3: // Bluetooth connected: a connected device ("name|address") fits args 0 and 1
				for (String id : list(states)) {
					// Each entry is split at its last bar, so a name that contains '|' stays
					// whole: "Car|Kit|00:11" gives the name "Car|Kit" and the address "00:11".
					int bar = id.lastIndexOf('|');
					if (fitsDevice(context, id.substring(0, bar), id.substring(bar + 1)))
						return true;
				}
				return false;
			case 7: { // cell near: the current cell is in arg 0's list
				List<String> cells = new ArrayList<>();
				// The cell must parse as a list and contain the first sampled id exactly; a
				// malformed list never holds.
				return parseCells(getString(context, 0), cells) && cells.contains(first(states));
			}
			case 10: { // power: plugged, from arg 0's source (0 any, 1 AC, 2 USB, 3 wireless)
				int source = getIntArg(0).getValue();
				// Source 3 is compared as "4" in names[0], so wireless is sampled as 4, while AC
				// and USB keep their own numbers.
				return isTrue(states) && (source == 0 || String.valueOf(source == 3 ? 4 : source).equals(first(names)));
			}
			case 30: { // headset: arg 0 0 any, 1 with a microphone, 2 without
				int type = getIntArg(0).getValue();
				// states carries the with-microphone flag and names the without-microphone flag;
				// type 0 accepts either.
				return type != 2 && isTrue(states) || type != 1 && isTrue(names);
			}
			case 40: { // call: arg 0 0 any, 1 incoming, 2 outgoing; arg 1 the number
				int type = getIntArg(0).getValue();
				String number = getString(context, 1);
				// states[0] is the incoming call and names[0] the outgoing one, so each type only
				// looks at its own side.
				return type != 2 && inCall(first(states), number) || type != 1 && inCall(first(names), number);
			}
			case 80: { // dock: arg 0 0 any, 1 car, 2 desk
				int type = getIntArg(0).getValue();
				// states is checked for types 0 and 2 (desk), names for types 0 and 1 (car), and
				// values only for any dock.
				return type != 1 && isTrue(states) || type != 2 && isTrue(names) || type == 0 && isTrue(values);
			}
			case 105: { // media button: the button of arg 0 is down
				int button = getIntArg(0).getValue();
				// An out-of-range button index, or an entry that is null or not a number, never
				// holds.
				return states != null && button >= 0 && button < states.length && toInt(states[button], 0) > 0;
			}
			case 107: // missed call, number (arg 0)
			case 142: // profile active, name (arg 0)
			case 143: // task timer, task name (arg 0)
				for (String item : list(states))
					if (fits(getString(context, 0), item))
						return true;
				return false;
			case 110: { // mobile network type: the class now (1-4) is ticked among args 0-3
				int now = toInt(first(states), 0);
				// Example: network class 3 holds when bool arg 2 is ticked; a class of 0 or 5, or
				// one that does not parse, never holds.
				return now >= 1 && now <= 4 && getBoolArg(now - 1).isOn();
			}
			case 120: // orientation (0-5)
			case 154: // user id
				// The null check keeps a missing sample from being read as the fallback -1.
				return first(states) != null && toInt(first(states), -1) == getIntArg(0).getValue();
			case 122: // display orientation: arg 0 0 portrait, 1 landscape
				// States count from 1 here: portrait arrives as 1 and landscape as 2.
				return toInt(first(states), 0) == getIntArg(0).getValue() + 1;
			case 103: // light
			case 104: // pressure
			case 140: // battery level
			case 141: // battery temperature
			case 145: // signal strength
			case 180: // temperature
			case 182: // heart rate
			case 185: // humidity
				// Fractional readings are compared against the integer bounds: 20.5 falls within
				// 20 to 21 but not within 21 to 30.
				return first(states) != null && inRange(Float.parseFloat(first(states)));
			case 106: { // magnetic field strength
				if (states == null || states.length < 3)
					return false;
				double sum = 0;
				for (int i = 0; i < 3; i++)
					sum += Math.pow(Float.parseFloat(states[i]), 2);
				// The magnitude of the x, y, z vector is bounded by args 1 and 2. Example:
				// readings of 30, 40 and 0 give 50.
				return inRange((float) Math.sqrt(sum), 1);
			}
			case 147: { // unread text: arg 0 type (0 any, 1 MMS, 2 SMS), arg 1 sender, arg 2 text
				int type = getIntArg(0).getValue();
				// states, names and values are parallel arrays with one entry per message, holding
				// the type, sender and text at the same index.
				for (int i = 0; states != null && i < states.length; i++)
					if ((type == 0 || String.valueOf(type).equals(states[i]))
							&& fits(getString(context, 1), names[i]) && fits(getString(context, 2), values[i]))
						return true;
				return false;
			}
			case 150: { // USB: a device of class arg 0 (0 any) is attached
				int cls = getIntArg(0).getValue();
				List<String> classes = list(states);
				// Classes are compared as the arg's decimal text.
				return cls == 0 ? !classes.isEmpty() : classes.contains(String.valueOf(cls));
			}
			case 160: // Wi-Fi connected: SSID, MAC and IP patterns (args 0-2)
				if (states == null || states.length < 3)
					return false;
				// Quotes are removed from the SSID before it is matched against the pattern.
				return fits(getString(context, 0), states[0] == null ? null : states[0].replace("\"", ""))
					&& fits(getString(context, 1), states[1]) && fits(getString(context, 2), states[2]);
			case 165: { // variable value: the variable (arg 0) fits the pattern (arg 1)
				// Arg 0's raw text is looked up as the variable name without expansion, while the
				// pattern in arg 1 is expanded.
				String value = VariableStore.getValue(context, getStringArg(0).getValue());
				return value != null && fits(getString(context, 1), value);
			}
			default: // on/off states
				return isTrue(states);
		}
	}

	// between the ints of args 0 (from) and 1 (to); an unset end does not bound
	private boolean inRange(float value)
	{
		return inRange(value, 0);
	}

	// between the ints of args first (from) and first + 1 (to)
	private boolean inRange(float value, int first)
	{
		// Example: with from set to 10 and to unset, 9.9 fails, and 10 or anything above it holds.
		return (!getIntArg(first).isSet() || value >= getIntArg(first).getValue())
			&& (!getIntArg(first + 1).isSet() || value <= getIntArg(first + 1).getValue());
	}

	// a call state: "" none, "x" a call of unknown number, else the number
	private boolean inCall(String state, String numberPattern)
	{
		// A call of unknown number ("x") holds only when no number pattern is given.
		return !TextUtils.isEmpty(state) && (numberPattern.length() == 0 || !state.equals("x") && fits(numberPattern, state));
	}

	private static List<String> list(String[] samples)
	{
		// Arrays.asList gives a fixed-size view of the samples, which is only read here.
		return samples == null ? new ArrayList<String>() : Arrays.asList(samples);
	}

	private static String first(String[] samples)
	{
		return samples == null || samples.length == 0 ? null : samples[0];
	}

	private static boolean isTrue(String[] samples)
	{
		return "true".equals(first(samples));
	}

	private static int toInt(String s, int def)
	{
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing sample gives
			// def.
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			return def;
		}
	}
}
