/*
 * Each table maps codes, in ascending order, to CodeInfo records built from a space-separated arg
 * spec, one ArgInfo per arg. Lookups tolerate unknown codes: has and isPlugin answer false,
 * getPlugin answers null, initArgs does nothing, and arg falls back to a plain text. Names, arg
 * labels and choices are built from the prefix, so one scheme serves both registries. Plugin
 * entries are marked by a non-null plugin and are replaced as a group by setPlugins whenever
 * CodeNames refreshes.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One table of context codes, as the event registry (ButtonTypes) and the state registry
 * (ArgHelper) each hold one: for each code its category, flags, broadcasts and args, read from a
 * short arg spec; the hidden names and labels shown as placeholders under the table's prefix
 * ("#e" events, "#s" states); and the plugin codes that CodeNames found among the installed plugins.
 */
class CodeTable
{
	/**
	 * One arg of a code: its type (0 number, 1 text, 2 app, 3 checkbox, 5 plugin data), for a
	 * number its choices (0 = a free number), range and default, for a text its stem (the kind
	 * of text, which decides its picker), and whether it must be given.
	 */
	static class ArgInfo
	{
		int type;
		int choices = 0;
		int min = -999999999, max = 999999999, def = Integer.MIN_VALUE;
		String stem = "";
		boolean required = false;
		boolean seekBar = false;
		int lines = 1;

		/**
		 * Reads one arg of the table: "i" number ("i0,100" its range, a third value its default,
		 * U: none), "k" the same on a seek bar, "c3" a choice of 3 (",2" the default choice), "s"
		 * text (":stem", "*6" its lines), "a" app, "b" checkbox, "p" plugin data; a leading "!"
		 * makes it required.
		 */
		ArgInfo(String spec)
		{
			if (spec.startsWith("!")) {
				required = true;
				spec = spec.substring(1);
			}
			char t = spec.charAt(0);
			String rest = spec.substring(1);
			// Any letter other than i, k, c, s, a or b becomes type 5, plugin data.
			type = t == 'i' || t == 'k' || t == 'c' ? 0 : t == 's' ? 1 : t == 'a' ? 2 : t == 'b' ? 3 : 5;
			seekBar = t == 'k';
			if (t == 's' && rest.contains("*")) {
				lines = Integer.parseInt(rest.substring(rest.indexOf('*') + 1));
				rest = rest.substring(0, rest.indexOf('*'));
			}
			if (t == 's' && rest.startsWith(":"))
				stem = rest.substring(1);
			else if (t == 'c') {
				String[] v = rest.split(",");
				choices = Integer.parseInt(v[0]);
				min = 0;
				max = choices - 1;
				// "c3,2" gives choices 3, range 0..2 and default 2; a plain "c3" defaults to
				// choice 0.
				def = v.length > 1 ? Integer.parseInt(v[1]) : 0;
			}
			else if ((t == 'i' || t == 'k') && rest.length() > 0) {
				String[] v = rest.split(",");
				min = Integer.parseInt(v[0]);
				max = Integer.parseInt(v[1]);
				// "i0,100" defaults to its minimum 0, "i0,100,50" to 50 and "i0,100,U" to none; a
				// bare "i" keeps the wide range with no default. A range needs both values, or
				// reading v[1] throws.
				def = v.length < 3 ? min : v[2].equals("U") ? Integer.MIN_VALUE : Integer.parseInt(v[2]);
			}
		}
	}

	// one code of a table: category, flags, broadcasts, args
	static class CodeInfo
	{
		final int code, category, flags;
		final ArgInfo[] args;
		final String[] actions;
		String scheme = null;
		ComponentName plugin = null;
		String pluginLabel = null;

		CodeInfo(int code, int category, int flags, String argSpec, String[] actions)
		{
			this.code = code;
			this.category = category;
			this.flags = flags;
			this.actions = actions;
			// Specs are split on runs of spaces, so "!i0,9  s" gives two args; a blank spec gives
			// none.
			String[] specs = argSpec.trim().length() == 0 ? new String[0] : argSpec.trim().split(" +");
			args = new ArgInfo[specs.length];
			for (int i = 0; i < specs.length; i++)
				args[i] = new ArgInfo(specs[i]);
		}

		// gives a new context its args with their defaults
		void initArgs(ArgHolder holder)
		{
			for (int i = 0; i < args.length; i++) {
				ArgInfo a = args[i];
				if (a.type == 0) {
					// A number arg with no default is only read through getIntArg, just as app and
					// plugin-data args go through getAppArg and getBundleArg, instead of being
					// set.
					if (a.def == Integer.MIN_VALUE)
						holder.getIntArg(i);
					else
						holder.setArg(i, a.def);
				}
				else if (a.type == 1)
					holder.setArg(i, "");
				else if (a.type == 2)
					holder.getAppArg(i);
				else if (a.type == 3)
					holder.setArg(i, false);
				else
					holder.getBundleArg(i);
			}
		}
	}

	// the codes, in code order
	final Map<Integer, CodeInfo> codes = new TreeMap<>();

	// what the placeholders of the table's names and labels start with
	private final String prefix;

	CodeTable(String prefix)
	{
		this.prefix = prefix;
	}

	CodeInfo add(int code, int category, int flags, String argSpec, String... actions)
	{
		CodeInfo c = new CodeInfo(code, category, flags, argSpec, actions);
		// A code already present is replaced, so a plugin code equal to a built-in code takes its
		// place.
		codes.put(code, c);
		return c;
	}

	CodeInfo get(int code)
	{
		return codes.get(code);
	}

	// an arg past a code's last (or of no code) reads as a plain text
	ArgInfo arg(int code, int arg)
	{
		CodeInfo c = codes.get(code);
		// A new ArgInfo is made on every call, so changing it changes no table.
		return c == null || arg >= c.args.length ? new ArgInfo("s") : c.args[arg];
	}

	boolean has(int code, int flag)
	{
		CodeInfo c = codes.get(code);
		return c != null && (c.flags & flag) != 0;
	}

	// gives a new context its args and their defaults
	void initArgs(ArgHolder holder, int code)
	{
		CodeInfo c = codes.get(code);
		if (c != null)
			c.initArgs(holder);
	}

	// the codes of a category (-1 all), in code order
	List<Integer> getCodes(int category)
	{
		List<Integer> list = new ArrayList<>();
		for (CodeInfo c : codes.values())
			if (category == -1 || c.category == category)
				list.add(c.code);
		return list;
	}

	// the names of all codes, in code order
	String[] getNames()
	{
		List<Integer> all = getCodes(-1);
		String[] names = new String[all.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = getName(all.get(i));
		return names;
	}

	String getName(int code)
	{
		CodeInfo c = codes.get(code);
		if (c != null && c.pluginLabel != null)
			return c.pluginLabel;
		// With prefix "#e", code 428 gives "#e428"; getArgLabel then gives "#e428.0" for arg 0,
		// and getChoices gives "#e428.0.2" for that arg's third choice.
		return prefix + code;
	}

	String getArgLabel(int code, int arg)
	{
		return prefix + code + "." + arg;
	}

	// the names of a number arg's choices, null for a free number
	String[] getChoices(int code, int arg)
	{
		ArgInfo a = arg(code, arg);
		if (a.choices == 0)
			return null;
		String[] items = new String[a.choices];
		for (int i = 0; i < items.length; i++)
			items[i] = prefix + code + "." + arg + "." + i;
		return items;
	}

	// the page of the code's help, null for none
	String getHelpPage(int code)
	{
		// Plugins and unknown codes get no page; a built-in code's page is its number as text.
		return codes.containsKey(code) && !isPlugin(code) ? Integer.toString(code) : null;
	}

	boolean isPlugin(int code)
	{
		CodeInfo c = codes.get(code);
		return c != null && c.plugin != null;
	}

	// the edit activity of a plugin code, null when the code is no plugin
	ComponentName getPlugin(int code)
	{
		CodeInfo c = codes.get(code);
		return c == null ? null : c.plugin;
	}

	// takes the plugins of the kind that CodeNames has read, under its codes
	void setPlugins(CodeType type, int category)
	{
		// Walks a copy of the keys, because removing from the map while iterating its own key set
		// would throw.
		for (Integer code : new ArrayList<>(codes.keySet()))
			if (codes.get(code).plugin != null)
				codes.remove(code);
		for (Map.Entry<Integer, ComponentName> e : CodeNames.getPlugins(type).entrySet()) {
			// "p s s" makes arg 0 plugin data and args 1 and 2 texts, the slots applyPluginInfo
			// fills with package and class.
			CodeInfo c = add(e.getKey(), category, 0, "p s s");
			c.plugin = e.getValue();
			c.pluginLabel = CodeNames.getName(type, e.getKey());
		}
	}
}
