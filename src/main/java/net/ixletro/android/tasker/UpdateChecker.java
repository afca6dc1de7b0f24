/*
 * Scans every task's actions and maps each action code to the hardware feature or permission it
 * needs, gathering the results into sorted sets with no repeats. A code with no entry adds
 * nothing. isEnabled reads the update setting from the app's settings file.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.util.Set;
import java.util.TreeSet;

/**
 * What a project's data needs of a device, for the app made from it (KidConfig): the hardware
 * features and the permissions its tasks' actions use. Also whether update checks are on (the
 * "ups" setting), which brings the app factory's settings with it.
 */
public class UpdateChecker
{
	// update checks: the spinner's first choice is never
	public static boolean isEnabled(Context context)
	{
		// An unset "ups" counts as 4, so checks stay on until the user picks the first choice (0).
		return Utils.getPrefs(context).getInt("ups", 4) != 0;
	}

	/**
	 * The hardware features ("android.hardware....") the actions of the store's tasks use.
	 * flagged: the app keeps its files outside; that needs no feature.
	 */
	public static Set<String> collectFeatures(ProfileStore store, boolean flagged)
	{
		// A TreeSet keeps the features sorted and lists each once, however many actions need it.
		Set<String> features = new TreeSet<>();
		for (Task task : store.getTasks(-2, SortOrder.Alpha))
			for (TaskAction action : task.getActions())
			{
				// For example, an action with code 425 adds android.hardware.wifi here and
				// android.permission.CHANGE_WIFI_STATE in collectPermissions.
				String feature = featureOf(action.getCode());
				if (feature != null)
					features.add(feature);
			}
		return features;
	}

	private static String featureOf(int code)
	{
		switch (code)
		{
		case 113:
		case 425:
			return "android.hardware.wifi";
		case 294:
		case 295:
		case 296:
			return "android.hardware.bluetooth";
		case 312:
		case 332:
			return "android.hardware.location.gps";
		case 101:
			return "android.hardware.camera";
		default:
			// A code not listed above falls back to its registry category: category 90 gives
			// telephony, and any other category gives no feature.
			return ActionRegistry.getCategory(code) == 90 ? "android.hardware.telephony" : null;
		}
	}

	/**
	 * The permissions the actions of the store's tasks need to run; withSpecialAccess: the
	 * special access ones too (drawing over apps, writing settings).
	 */
	public static Set<String> collectPermissions(ProfileStore store, boolean withSpecialAccess)
	{
		Set<String> permissions = new TreeSet<>();
		for (Task task : store.getTasks(-2, SortOrder.Alpha))
			for (TaskAction action : task.getActions())
			{
				int code = action.getCode();
				String permission = permissionOf(code);
				if (permission != null)
					permissions.add(permission);
				// withSpecialAccess adds the registry's own permission list for every action, on
				// top of the single permission from permissionOf.
				if (withSpecialAccess)
					permissions.addAll(ActionRegistry.getPermissions(code));
			}
		return permissions;
	}

	private static String permissionOf(int code)
	{
		switch (code)
		{
		case 425:
			return "android.permission.CHANGE_WIFI_STATE";
		case 294:
			return "android.permission.BLUETOOTH_ADMIN";
		case 310:
			return "android.permission.ACCESS_NOTIFICATION_POLICY";
		case 332:
			return "android.permission.WRITE_SECURE_SETTINGS";
		case 523:
			return "android.permission.POST_NOTIFICATIONS";
		default:
			return null;
		}
	}
}
