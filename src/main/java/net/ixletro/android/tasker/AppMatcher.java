/*
 * Holds the app context's apps as parallel arrays, pairing packages[i] with classNames[i]; pack
 * and the BundleReader constructor store them under fixed keys. update turns the running services
 * into package names and asks matches whether the context holds. It then records the result as the
 * context's active state and reports only a change.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The app context of a profile (slot 0): the apps it holds for, each a package with an optional
 * activity class, and whether it watches apps in the foreground, running services, or both.
 */
public class AppMatcher extends ProfileContext
{
	private final String[] packages;
	private final String[] classNames;
	private final boolean foreground;
	private final boolean services;

	public AppMatcher(String[] packages, String[] classNames, boolean foreground, boolean services)
	{
		super(0);
		this.packages = packages;
		this.classNames = classNames;
		this.foreground = foreground;
		this.services = services;
	}

	public AppMatcher(BundleReader r)
	{
		// A stored matcher without the flags watches the foreground and not services.
		this(r.getStrings("pkgs"), r.getStrings("clss"), r.getBoolean("fg", true), r.getBoolean("svc", false));
	}

	@Override
	public BundleReader pack(int flags)
	{
		return new BundleReader().put("pkgs", packages).put("clss", classNames)
			.put("fg", foreground).put("svc", services);
	}

	public int count()
	{
		return packages.length;
	}

	public String getPackage(int index)
	{
		return packages[index];
	}

	// empty when any activity of the package will do
	public String getClassName(int index)
	{
		return classNames[index];
	}

	public boolean wantsForeground()
	{
		return foreground;
	}

	public boolean wantsServices()
	{
		return services;
	}

	/**
	 * Whether the app in the foreground (package and activity class) is one of the context's
	 * apps, when it watches the foreground, or one of activeServices' packages is, when it
	 * watches services.
	 */
	public boolean matches(Context context, String packageName, String className, Set activeServices)
	{
		// Returns at the first app that matches either way. With both flags false it always
		// returns false.
		for (int i = 0; i < packages.length; i++) {
			if (foreground && packages[i].equals(packageName)
					&& (TextUtils.isEmpty(classNames[i]) || classNames[i].equals(className)))
				return true;
			if (services && activeServices.contains(packages[i]))
				return true;
		}
		return false;
	}

	/**
	 * Marks the context active when the app in the foreground (or one of the running services,
	 * given as ComponentNames or package names) is one of its apps; tells whether that changed.
	 */
	public boolean update(Context context, String packageName, String className, Set runningServices)
	{
		Set<String> servicePackages = new HashSet<>();
		if (runningServices != null)
			for (Object service : runningServices)
				servicePackages.add(service instanceof ComponentName ? ((ComponentName) service).getPackageName() : String.valueOf(service));
		boolean holds = matches(context, packageName, className, servicePackages);
		// Compared before setActive so the result reports a flip. For example, inactive before and
		// matching now gives true, while matching twice in a row gives false.
		boolean changed = holds != isActive();
		setActive(holds);
		return changed;
	}
}
