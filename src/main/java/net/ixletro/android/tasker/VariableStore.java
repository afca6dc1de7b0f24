package net.ixletro.android.tasker;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collection;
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

	// --- what the action editor checks (group E)

	private static final Pattern REF = Pattern.compile("%[A-Za-z][A-Za-z0-9_]+(\\([^()]*\\))?");

	// a name, or an array element such as %list(2)
	public static boolean isValidVariableRef(String text)
	{
		return text != null && REF.matcher(text).matches();
	}

	// text that stands for one variable: a % and no spaces
	public static boolean isPlainVariable(String text)
	{
		return text.startsWith("%") && !text.matches(".*\\s.*");
	}

	// a picked variable goes into the edit
	public static void prepareInsert(EditText edit)
	{
		edit.requestFocus();
	}

	// the variables a task can read: the globals and the task's own names
	public static Collection<String> getVariableScope(Context context, ArrayList<String> taskNames)
	{
		return getVariableNames(context, taskNames);
	}
}
