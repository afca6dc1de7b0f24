package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;

// packages and components: the app's own, other apps' labels, the home screen, share targets
public class IntentFactory
{
	private static final String PACKAGE_SCHEME = "package:";

	// the app's package (its classes' package too)
	public static String getBasePackage()
	{
		return IntentFactory.class.getPackage().getName();
	}

	// the activities that take something shared with them
	public static ArrayList<ResolveInfo> getShareTargets(PackageManager pm)
	{
		Intent share = new Intent(Intent.ACTION_SEND).setType("*/*");
		return new ArrayList<ResolveInfo>(pm.queryIntentActivities(share, 0));
	}

	public static ResolveInfo resolveHome(PackageManager pm)
	{
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		return pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
	}

	public static void setComponentEnabled(Context context, String className, boolean enabled)
	{
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, className),
			enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP);
	}

	public static boolean hasPackage(PackageManager pm, String packageName)
	{
		try
		{
			pm.getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	// the app's label, or the package name when it is not installed
	public static String getAppLabel(PackageManager pm, String packageName)
	{
		try
		{
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return packageName;
		}
	}

	public static String getAppLabel(Context context)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static int getAppIconId(Context context)
	{
		return context.getApplicationInfo().icon;
	}

	// the package of a package broadcast's data ("package:com.example"), or null
	public static String getPackageFromData(String data)
	{
		if (data == null || !data.startsWith(PACKAGE_SCHEME))
			return null;
		return data.substring(PACKAGE_SCHEME.length());
	}

	public static String getAppLabelFromData(PackageManager pm, String data)
	{
		String packageName = getPackageFromData(data);
		return packageName == null ? data : getAppLabel(pm, packageName);
	}
}
