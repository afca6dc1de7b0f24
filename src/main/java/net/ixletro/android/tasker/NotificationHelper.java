/*
 * Finds the icon-set packages installed beside the app, reads drawables out of them and makes the
 * app's notification channel. init must run first: it sets the shared prefix and set list that
 * getPackageSets, getSetName and getSetPackage read. All of these lock the class, so a rescan and
 * a reader never interleave. getIconId and getChannel share no state.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The icon sets installed as packages: a package named after the app's package, ".iconset." and
 * the set's name holds the set's icons as drawables (the other sets are folders under
 * ImageSelect.getImageDir()). Task icons and notification icons can come from them.
 */
public class NotificationHelper
{
	/**
	 * The channel id every notification is posted under; getChannel returns it after making sure
	 * the channel exists.
	 */
	private static final String CHANNEL = "app";

	private static final String INFIX = ".iconset.";

	/**
	 * Null until init has run; getSetName answers null until then.
	 */
	private static String prefix = null;
	private static String[] setNames = new String[0];

	// finds the installed icon-set packages; rescan: again even when done before
	public static synchronized void init(Context context, boolean rescan)
	{
		// Without rescan a second call keeps the list found first, so packages installed since
		// then are not seen.
		if (prefix != null && !rescan)
			return;
		prefix = context.getPackageName() + INFIX;
		List<String> names = new ArrayList<>();
		// Example: with the app package a.b, a package named a.b.iconset.Neon adds the set Neon.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0))
			if (info.packageName.startsWith(prefix))
				names.add(info.packageName.substring(prefix.length()));
		// The array is replaced whole rather than filled in place, so one already handed out by
		// getPackageSets keeps its old contents.
		setNames = names.toArray(new String[0]);
	}

	// the names of the icon sets that are packages
	public static synchronized String[] getPackageSets()
	{
		return setNames;
	}

	// the set a package holds, or null when it is no icon set
	public static synchronized String getSetName(String packageName)
	{
		return prefix != null && packageName != null && packageName.startsWith(prefix)
			? packageName.substring(prefix.length()) : null;
	}

	public static synchronized String getSetPackage(PackageManager pm, String setName)
	{
		return prefix + setName;
	}

	// the drawable of the name in the package, or -1
	public static int getIconId(PackageManager pm, String packageName, String name)
	{
		try
		{
			Resources res = pm.getResourcesForApplication(packageName);
			int id = res.getIdentifier(name, "drawable", packageName);
			// getIdentifier answers 0 for a name the package doesn't have; it becomes -1 so that
			// this case and a missing package look alike.
			return id == 0 ? -1 : id;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return -1;
		}
	}

	// the app's notification channel, made when first asked for (from Android 8 a notification needs one)
	public static String getChannel(Context context)
	{
		// Channels exist from API 26, and below that the id is returned unused. Creating a channel
		// whose id already exists doesn't add a second one, so this can run on every call.
		if (android.os.Build.VERSION.SDK_INT >= 26)
			((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
				new android.app.NotificationChannel(CHANNEL, context.getString(R.string.app_name),
					android.app.NotificationManager.IMPORTANCE_DEFAULT));
		return CHANNEL;
	}
}
