/*
 * Holds one launchable activity for the app picker as three final strings, which AppListAdapter
 * reads for each cell's label and icon.
 */
package net.ixletro.android.tasker;

/**
 * One launchable activity in AppSelect's list: its package, its class and its label.
 */
public class AppEntry
{
	public final String packageName;
	public final String activityName;
	public final String label;

	public AppEntry(String packageName, String activityName, String label)
	{
		this.packageName = packageName;
		this.activityName = activityName;
		this.label = label;
	}
}
