/*
 * Stores one action. ArgHolder supplies the typed args and their packing, and this class adds the
 * code, label, error handling, conditions and nested items; pack writes all of them and the reader
 * constructor reads them back. Items are TaskActions themselves, so packing and reading recurse
 * through them. The action list and the warning bits are derived state that setupActionList and
 * resolveNames build; pack stores neither.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;


/**
 * One action of a task: its code, its typed args, a label, whether the task stops when it fails,
 * and the "if" conditions it runs under.
 */
public class TaskAction extends ArgHolder
{
	private final int code;
	private String label = null;
	private boolean stopOnError = true;
	private SourceWrapper conditions = null;
	// the items of a list-builder action (a menu's entries), each an action
	private final List<TaskAction> items = new ArrayList<>();
	private ActionList actionList = null;
	// args that name something missing, as resolveNames found them
	private final BitSet warnings = new BitSet();

	// a new action of a code, with the args and defaults the registry gives it
	public TaskAction(int code)
	{
		this.code = code;
		// The registry fills in the args for this code, so the code is set before the call.
		ActionRegistry.initArgs(this);
	}

	public TaskAction(BundleReader r)
	{
		// A missing code reads as -1, and a missing se flag reads as true, the field's own
		// default.
		code = r.getInt("code", -1);
		label = r.getString("label");
		stopOnError = r.getBoolean("se", true);
		if (r.has("if"))
			conditions = new SourceWrapper(r.getReader("if"));
		readArgs(r);
		for (BundleReader item : r.getReaders("item"))
			items.add(new TaskAction(item));
	}

	public BundleReader pack(int flags)
	{
		// packArgs starts the bundle with the args, and the action's own keys and its packed items
		// are added to it.
		return packArgs(flags)
			.put("code", code)
			.put("label", label)
			.put("se", stopOnError)
			.put("if", conditions == null ? null : conditions.pack(flags))
			.putAll("item", packItems(flags));
	}

	private List<BundleReader> packItems(int flags)
	{
		List<BundleReader> packed = new ArrayList<>();
		for (TaskAction item : items)
			packed.add(item.pack(flags));
		return packed;
	}

	public int getCode()
	{
		return code;
	}

	// --- label, errors, conditions

	public boolean hasLabel()
	{
		return label != null;
	}

	public String getLabel()
	{
		return label;
	}

	// null for none
	public void setLabel(String label)
	{
		this.label = label;
	}

	public boolean stopsOnError()
	{
		return stopOnError;
	}

	public void setStopOnError(boolean stopOnError)
	{
		this.stopOnError = stopOnError;
	}

	@Override
	public boolean hasConditions()
	{
		// An empty SourceWrapper counts as no conditions, although conditions() still returns it.
		return conditions != null && conditions.size() > 0;
	}

	@Override
	public SourceWrapper conditions()
	{
		return conditions;
	}

	// null for none
	public void setConditions(SourceWrapper conditions)
	{
		this.conditions = conditions;
	}

	// --- from the registry (ActionRegistry)

	public String getName()
	{
		return ActionRegistry.getActionName(code);
	}

	public String getShortName()
	{
		return ActionRegistry.getShortName(code);
	}

	public String getArgLabel(Resources res, int index)
	{
		return ActionRegistry.getArgLabel(res, code, index);
	}

	// the name of its help page, or null
	public String getHelpKey()
	{
		return ActionRegistry.getHelpKey(code);
	}

	// the permissions (special access) it needs to run, each with this action's code
	public HashMap<String, Integer> getPermissions(Context context, HashMap<String, Integer> into)
	{
		// Passing the same map for several actions gathers a whole task's needs; a permission
		// needed by two actions keeps the code of the one put last.
		HashMap<String, Integer> permissions = into == null ? new HashMap<String, Integer>() : into;
		for (String permission : ActionRegistry.getPermissions(code))
			permissions.put(permission, code);
		return permissions;
	}

	// --- names the args refer to

	public boolean hasArgWarning(int index)
	{
		return warnings.get(index);
	}

	/**
	 * Takes the current labels of the apps its args name, and marks the args that name something
	 * missing: an app that is not installed, a task that is not in the store, a scene that is neither
	 * in the store nor the one being edited (sceneName) nor one of otherScenes (may be null) nor built
	 * in. An arg holding a variable is not judged.
	 */
	public void resolveNames(PackageManager pm, ProfileStore store, String sceneName, Collection<String> otherScenes)
	{
		// Cleared first, so an arg fixed since the last call loses its warning.
		warnings.clear();
		for (int i = 0; i < getArgCount(); i++) {
			// Type 2 args are read as app selections; any package among them that is not installed
			// marks the whole arg.
			if (getArgType(i) == 2) {
				AppSelection app = getAppArg(i);
				app.init(pm);
				for (int j = 0; j < app.getCount(); j++)
					if (!isInstalled(pm, app.getPackage(j)))
						warnings.set(i);
			}
			else if (getArgType(i) == 1) {
				// Only text args of kind m, checked against the store's tasks, and sname, checked
				// against scenes, are judged; other kinds never get a warning.
				String kind = ActionRegistry.getArgKind(code, i);
				String value = getStringArg(i).getValue();
				// Empty values and values containing a variable are skipped, since their final
				// text is only known when the action runs.
				if (TextUtils.isEmpty(value) || VariableStore.containsVariable(value))
					continue;
				if (kind.equals("m") && store.getTask(value) == null)
					warnings.set(i);
				else if (kind.equals("sname") && !value.equals(sceneName) && !store.exists(value)
						&& !SceneNames.isBuiltIn(value) && (otherScenes == null || !otherScenes.contains(value)))
					warnings.set(i);
			}
		}
	}

	private static boolean isInstalled(PackageManager pm, String pkg)
	{
		try
		{
			// A failed lookup is the only sign of a missing package; flags 0 asks for no extra
			// details.
			pm.getApplicationInfo(pkg, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	// --- list builder

	// makes the list that edits its items
	public void setupActionList(Context context, ListStyle style)
	{
		// Replaces any earlier list; getActionList returns null until this runs.
		actionList = new ActionList(items, style);
	}

	public ActionList getActionList()
	{
		return actionList;
	}

	// the code and args, for the log
	public String describe(Resources res)
	{
		StringBuilder sb = new StringBuilder("action ").append(code);
		for (int i = 0; i < getArgCount(); i++) {
			sb.append(i == 0 ? ": " : ", ");
			switch (getArgType(i)) {
				// An int arg shows its variable when it holds one, else its value. Other types
				// print in turn and an unknown type prints a dash, so an int 3 and a bool that is
				// on give "action 12: 3, true" for code 12.
				case 0: sb.append(getIntArg(i).isVariable() ? getIntArg(i).getVariable() : getIntArg(i).getValueString()); break;
				case 1: sb.append(getStringArg(i).getValue()); break;
				case 2: sb.append(getAppArg(i).getDisplayName()); break;
				case 3: sb.append(getBoolArg(i).isOn()); break;
				default: sb.append('-'); break;
			}
		}
		return sb.toString();
	}

	// what the action acts on, as its first text arg names it (the variable of a variable action)
	public String getTarget()
	{
		// Reads arg 0 as a text arg, so this fits only actions whose first arg is text.
		return getStringArg(0).getValue();
	}
}
