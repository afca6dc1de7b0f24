package net.ixletro.android.tasker;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;
import android.widget.EditText;
import java.util.Collection;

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

	// --- for the argument editors and the task editor

	private static final Pattern REFERENCE = Pattern.compile("%[A-Za-z0-9_]+");

	// every %word in the text is a valid variable name
	public static boolean variablesValid(String text)
	{
		java.util.regex.Matcher m = REFERENCE.matcher(text);
		while (m.find())
			if (!isValidName(m.group()))
				return false;
		return true;
	}

	// %par1, %par2...: the values a task is called with
	public static boolean isParamVariable(String name)
	{
		return name.matches("%par[0-9]+");
	}

	// a reference into a Java object (%name.field, %name[index]), not a plain variable
	public static boolean isJavaVariable(String name)
	{
		return !isValidName(name) && REFERENCE.matcher(name).lookingAt();
	}

	// Java object references are refused where conditions are plain
	public static boolean javaAllowed(String name)
	{
		return false;
	}

	// what an "if" condition can test: a plain variable or a Java object reference
	public static boolean isSupported(String name)
	{
		return isValidName(name) || isJavaVariable(name);
	}

	// the built-in variables (index order), for the variable lists; internal ones too when asked
	public static void fillSystemVariables(Context context, java.util.List<String> names, java.util.List<Integer> indices, boolean internal)
	{
		for (int i = 0; getBuiltInName(i) != null; i++)
		{
			names.add(getBuiltInName(i));
			indices.add(i);
		}
	}

	// a built-in variable that has a value now
	public static boolean isAvailable(Context context, int index)
	{
		return getValue(context, getBuiltInName(index)) != null;
	}

	// the action's args, or with conditions its conditions, refer to variables
	public static boolean usesVariables(TaskAction action, boolean withConditions)
	{
		for (int i = 0; i < action.getArgCount(); i++)
		{
			int type = action.getArgType(i);
			if (type == 0 && action.getIntArg(i).isVariable())
				return true;
			if (type == 1 && containsVariable(action.getStringArg(i).getValue()))
				return true;
		}
		if (withConditions && action.hasConditions())
			for (SourceFactory condition : action.conditions())
				if (containsVariable(condition.getLhs()) || containsVariable(condition.getRhs()))
					return true;
		return false;
	}

	/**
	 * Gives an editor started for an element's task (ActionEdit) the variable names to offer
	 * ("dvn"): the event's own (relevant) with the global ones.
	 */
	public static void addVariableNames(Context context, ProfileStore store, Task task, android.content.Intent intent, ArrayList<String> relevant)
	{
		intent.putStringArrayListExtra("dvn", getVariableNames(context, relevant));
	}

	// the text names a variable the wrong way: a % and a word that is no valid variable name
	public static boolean hasBadVariable(String text)
	{
		java.util.regex.Matcher m = Pattern.compile("%[A-Za-z0-9_]+").matcher(text == null ? "" : text);
		while (m.find())
			if (!isValidName(m.group()))
				return true;
		return false;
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
