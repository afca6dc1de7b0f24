package net.ixletro.android.tasker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * The user's variables and the rules for their names. A variable name is % then a letter, then letters,
 * digits or underscores. A name with a capital letter is global and kept in the app's preferences under
 * its own name (no setting starts with %); all capitals are the built-in ones. Other names are local to
 * the running task.
 */
public class VariableStore
{
	private static final Pattern NAME = Pattern.compile("%[A-Za-z][A-Za-z0-9_]+");

	public static boolean isValidName(String name)
	{
		return name != null && NAME.matcher(name).matches();
	}

	public static boolean isLocalName(String name)
	{
		return isValidName(name) && name.equals(name.toLowerCase());
	}

	public static boolean isGlobal(String name)
	{
		return isValidName(name) && !isLocalName(name);
	}

	public static boolean isBuiltIn(String name)
	{
		return isValidName(name) && name.equals(name.toUpperCase());
	}

	public static boolean containsVariable(String text)
	{
		return text != null && NAME.matcher(text).find();
	}

	public static String getValue(Context context, String name)
	{
		return Utils.getPrefs(context).getString(name, null);
	}

	public static void setValue(Context context, String name, String value)
	{
		Utils.getPrefs(context).edit().putString(name, value).commit();
	}

	public static void clearVariable(Context context, String name)
	{
		Utils.getPrefs(context).edit().remove(name).commit();
	}

	// the user's global variables, with the given extra names, sorted
	public static ArrayList<String> getVariableNames(Context context, ArrayList<String> extra)
	{
		ArrayList<String> names = new ArrayList<>();
		for (String key : Utils.getPrefs(context).getAll().keySet())
			if (isGlobal(key) && !names.contains(key))
				names.add(key);
		if (extra != null)
			for (String name : extra)
				if (!names.contains(name))
					names.add(name);
		Collections.sort(names);
		return names;
	}

	// --- the variables that tasks refer to (the monitor keeps the built-in ones of these up to date)

	// filled by markReferences; MonitorService's scan starts it empty
	static final java.util.Set<String> referencedNames = new java.util.HashSet<>();

	// the variables the text refers to; includeLocal: local ones too
	public static void markReferences(String text, boolean includeLocal)
	{
		if (text == null)
			return;
		java.util.regex.Matcher m = NAME.matcher(text);
		while (m.find())
			if (includeLocal || !isLocalName(m.group()))
				referencedNames.add(m.group());
	}

	// the variables the action's args refer to
	public static void markReferences(TaskAction action, boolean includeLocal)
	{
		for (int i = 0; i < action.getArgCount(); i++)
		{
			int type = action.getArgType(i);
			if (type == 0 && action.getIntArg(i).isVariable())
				markReferences(action.getIntArg(i).getVariable(), includeLocal);
			else if (type == 1)
				markReferences(action.getStringArg(i).getValue(), includeLocal);
		}
	}
}
