/*
 * Finds the installed plugin activities of each kind by asking the package manager for the kind's
 * edit action, gives each a code, and keeps per-kind tables plus a label table, all guarded by the
 * class lock. refresh rebuilds these tables and then pushes the new codes into the event and state
 * registries, so it must run before those registries list plugins. Editing goes out through
 * getEditIntent and comes back through getResultBundle; monitoring goes out through buildIntent.
 * Readers get copies or single lookups under the lock, so no caller walks a table while refresh is
 * clearing it.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plugins: other apps' activities that configure an action, a state or an event of this app. A
 * plugin's edit activity answers the Locale API's edit action of its kind (editAction: a setting
 * for actions, a condition for states and events); it returns its data under EXTRA_BUNDLE and the
 * short text describing it under EXTRA_BLURB. Each plugin gets a code (FIRST_CODE and up, from its
 * component's name) under which its actions, states and events are stored; the state and event
 * registries (ArgHelper, ButtonTypes) take their plugin codes from here. A plugin action's args: 0
 * its bundle, 1 and 2 the plugin's package and activity, 3 its timeout in seconds.
 */
public class CodeNames
{
	public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	public static final String EXTRA_VARIABLES = "net.ixletro.android.tasker.extras.VARIABLES";
	static final int FIRST_CODE = 10000;
	// the timeout seek bar's last value, which stands for "no timeout"
	private static final int FULL_VALUE = 3600;

	/**
	 * One table per CodeType, filled once in the static block and never replaced; refresh only
	 * clears and refills them.
	 */
	private static final Map<CodeType, Map<Integer, ComponentName>> plugins = new EnumMap<>(CodeType.class);
	/**
	 * Shared by all kinds; a component found under two kinds keeps the label read last.
	 */
	private static final Map<ComponentName, String> labels = new TreeMap<>();

	static
	{
		for (CodeType type : CodeType.values())
			plugins.put(type, new TreeMap<Integer, ComponentName>());
	}

	// the intent action a plugin's edit activity of a kind answers
	static String editAction(CodeType type)
	{
		// Action gives EDIT_SETTING; Condition and Event both give EDIT_CONDITION, so the state
		// and event tables list the same plugins.
		return "com.twofortyfouram.locale.intent.action.EDIT_" + (type == CodeType.Action ? "SETTING" : "CONDITION");
	}

	// reads the installed plugins of every kind again, for the event and state registries too
	static synchronized void refresh(PackageManager pm)
	{
		labels.clear();
		for (CodeType type : CodeType.values()) {
			Map<Integer, ComponentName> table = plugins.get(type);
			table.clear();
			for (ResolveInfo info : pm.queryIntentActivities(new Intent(editAction(type)), 0)) {
				ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
				// The hash's low 16 bits give 0..65535, so codes run from 10000 to 75535. When two
				// components meet on one code, the one read later moves up to the next free code,
				// so its code also depends on the order the query returns.
				int code = FIRST_CODE + (component.flattenToString().hashCode() & 0xFFFF);
				while (table.containsKey(code))
					code++;
				table.put(code, component);
				labels.put(component, info.loadLabel(pm).toString());
			}
		}
		// Runs only after every table is filled, because setPlugins reads the tables back through
		// getPlugins; the class lock held here is simply re-entered there.
		ButtonTypes.table.setPlugins(CodeType.Event, ButtonTypes.CATEGORY_PLUGIN);
		ArgHelper.table.setPlugins(CodeType.Condition, 0);
	}

	// the plugins of a kind by their codes
	static synchronized Map<Integer, ComponentName> getPlugins(CodeType type)
	{
		// A copy, so the caller can iterate it after the lock is released while refresh clears the
		// original.
		return new TreeMap<>(plugins.get(type));
	}

	public static synchronized boolean isPluginInstalled(CodeType type, int code)
	{
		return plugins.get(type).containsKey(code);
	}

	// the plugin's label, or its code when it is not installed
	public static synchronized String getName(CodeType type, int code)
	{
		ComponentName component = plugins.get(type).get(code);
		// A code with no installed plugin comes back as its digits, e.g. 10123 gives "10123".
		return component == null ? Integer.toString(code) : labels.get(component);
	}

	// the codes of the plugins of a kind that the package holds
	public static synchronized List<Integer> findUses(CodeType type, String pkg)
	{
		List<Integer> codes = new ArrayList<>();
		for (Map.Entry<Integer, ComponentName> e : plugins.get(type).entrySet())
			if (e.getValue().getPackageName().equals(pkg))
				codes.add(e.getKey());
		return codes;
	}

	public static int getFullValue()
	{
		return FULL_VALUE;
	}

	// the plugin's edit activity with the data it made before and the variables it may use; null
	// when the plugin is gone
	public static Intent getEditIntent(Context context, CodeType type, BundleSource data, int code, Collection<String> variables)
	{
		// Reads the plugins again first, so a plugin removed since the last refresh gives null
		// here; the registries are rebuilt as a side effect.
		refresh(context.getPackageManager());
		ComponentName component;
		synchronized (CodeNames.class) {
			component = plugins.get(type).get(code);
		}
		if (component == null) {
			Utils.showError(context, 521);
			return null;
		}
		Intent intent = new Intent(editAction(type)).setComponent(component);
		// Earlier data goes in only when the source holds a valid bundle; otherwise the plugin
		// starts empty.
		if (data.isValid()) {
			intent.putExtra(EXTRA_BUNDLE, data.getBundle());
			intent.putExtra(EXTRA_BLURB, data.getBlurb());
		}
		if (variables != null)
			intent.putExtra(EXTRA_VARIABLES, new ArrayList<>(variables).toArray(new String[0]));
		return intent;
	}

	// the plugin's data with its blurb in it, or null when it returned none
	public static Bundle getResultBundle(Intent intent)
	{
		// A missing intent or a missing bundle both give null; the blurb is copied into the
		// returned bundle itself under BundleSource.BLURB.
		Bundle bundle = intent == null ? null : intent.getBundleExtra(EXTRA_BUNDLE);
		if (bundle != null && intent.hasExtra(EXTRA_BLURB))
			bundle.putString(BundleSource.BLURB, intent.getStringExtra(EXTRA_BLURB));
		return bundle;
	}

	// data that can be stored: strings, numbers, booleans, string arrays and bundles of them
	public static boolean isValidBundle(Bundle bundle)
	{
		// Nested bundles are checked recursively; a null value counts as storable, and any other
		// type, such as an int[] or a Parcelable, fails the whole bundle.
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof Bundle ? !isValidBundle((Bundle) value)
					: !(value == null || value instanceof String || value instanceof Number
						|| value instanceof Boolean || value instanceof String[]))
				return false;
		}
		return true;
	}

	// names the plugin in args 1 and 2 of its action, state or event
	public static void applyPluginInfo(ArgHolder holder, int code, CodeType type)
	{
		ComponentName component;
		synchronized (CodeNames.class) {
			component = plugins.get(type).get(code);
		}
		// When the plugin is not installed, args 1 and 2 keep what they held.
		if (component != null) {
			holder.setArg(1, component.getPackageName());
			holder.setArg(2, component.getClassName());
		}
	}

	// a blurb of data the plugin can't take (status not 0) shows red
	public static void styleBlurb(TextView view, int status)
	{
		if (status != 0)
			view.setTextColor(Color.RED);
	}

	public static void setIcon(TextView view, Drawable icon)
	{
		view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	// --- the monitor's queries of plugin events and states

	// the query a plugin gets to report whether its event or state holds
	static final String QUERY_ACTION = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";
	// what a plugin action's package gets to do its action, its bundle as extras with the run's id
	// under EXTRA_RUN, which it hands back in ExecuteService.ACTION_PLUGIN_FINISHED when done
	static final String FIRE_ACTION = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	static final String EXTRA_RUN = "net.ixletro.android.tasker.extras.RUN_ID";

	// the query broadcast for the plugin of the code, aimed at receiverClass of the plugin's
	// package (null: the package's receiver of the query); null when there is no such plugin
	public static Intent buildIntent(Context context, CodeType type, int code, String receiverClass)
	{
		ComponentName plugin = getPlugins(type).get(code);
		if (plugin == null)
			return null;
		// setPackage keeps the receiver search inside the plugin's package.
		Intent intent = new Intent(QUERY_ACTION).setPackage(plugin.getPackageName());
		if (receiverClass == null) {
			List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(intent, 0);
			if (found.isEmpty())
				return null;
			// With several receivers, the first one the package manager returns is used.
			receiverClass = found.get(0).activityInfo.name;
		}
		return intent.setClassName(plugin.getPackageName(), receiverClass);
	}

	// the code of the plugin whose edit activity is className (in package pkg, null: any); -1 for none
	public static int codeFor(CodeType type, String pkg, String className)
	{
		// Codes are visited in ascending order, so when pkg is null and one class name appears in
		// several packages, the lowest code wins.
		for (Map.Entry<Integer, ComponentName> e : getPlugins(type).entrySet()) {
			ComponentName plugin = e.getValue();
			if (plugin.getClassName().equals(className) && (pkg == null || plugin.getPackageName().equals(pkg)))
				return e.getKey();
		}
		return -1;
	}
}
