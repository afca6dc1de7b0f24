/*
 * Holds one condition plugin's answer and finds a name to show for it.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * What a Locale-API condition plugin answered for a profile: the plugin's receiver, its result code
 * (16 satisfied, 17 unsatisfied, 18 unknown) and the variables it gave.
 */
public class PluginInfo
{
	public static final int RESULT_SATISFIED = 16;
	public static final int RESULT_UNSATISFIED = 17;

	/**
	 * May be null; getLabel then shows '?'.
	 */
	final ComponentName component;
	final int result;
	final Bundle variables;

	public PluginInfo(ComponentName component, int result, Bundle variables)
	{
		this.component = component;
		this.result = result;
		this.variables = variables;
	}

	// the plugin app's name, or its package when the app is gone
	public String getLabel(Context context)
	{
		if (component == null)
			return "?";
		PackageManager pm = context.getPackageManager();
		try {
			// Looked up at each call, so a renamed app shows its current label; an uninstalled one
			// falls back to the package name.
			return pm.getApplicationLabel(pm.getApplicationInfo(component.getPackageName(), 0)).toString();
		}
		catch (PackageManager.NameNotFoundException e) {
			return component.getPackageName();
		}
	}
}
