/*
 * Two separate static queries for the app picker. extraActivities depends on AppSelect.atEnabled;
 * activitiesOf reads one package's declared activities.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists of activities the app picker shows: the launchers it adds when asked to (AppSelect's
 * "at"), and the activities of one package.
 */
public class ListTypes
{
	// the home-screen apps when the picker includes launchers, else none
	public static List<ResolveInfo> extraActivities(PackageManager pm)
	{
		if (!AppSelect.atEnabled)
			return new ArrayList<ResolveInfo>();
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		// Matches activities that can act as the home screen.
		return pm.queryIntentActivities(home, 0);
	}

	// the package's activities that other apps may start, or null when it is not installed
	public static List<ResolveInfo> activitiesOf(PackageManager pm, String packageName)
	{
		PackageInfo info;
		try
		{
			info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
		List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
		// A package with no activities gives an empty list. null is kept for a missing package, so
		// callers can tell the two cases apart.
		if (info.activities != null)
			for (ActivityInfo activity : info.activities)
				if (activity.exported && activity.enabled) {
					ResolveInfo ri = new ResolveInfo();
					ri.activityInfo = activity;
					activities.add(ri);
				}
		return activities;
	}
}
