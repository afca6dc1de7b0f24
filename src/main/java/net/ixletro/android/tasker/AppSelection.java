/*
 * Keeps the chosen apps in three parallel lists, which add, remove and clear keep in step, plus
 * three flags. pack and the BundleReader constructor convert the selection to and from a
 * BundleReader, and copy uses them to make an independent selection. init refreshes the labels
 * from the package manager after loading.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chosen apps, each a package, an activity class (may be empty) and a label: the app argument of
 * an action or event, and the selection the app picker works on and returns, with its toggles
 * (inverted, services, apps).
 */
public class AppSelection
{
	private final List<String> packages = new ArrayList<>();
	private final List<String> classes = new ArrayList<>();
	private final List<String> labels = new ArrayList<>();
	private boolean inverted = false;
	private boolean services = false;
	private boolean apps = true;

	public AppSelection()
	{
	}

	public AppSelection(BundleReader r)
	{
		String[] p = r.getStrings("pkg"), c = r.getStrings("cls"), l = r.getStrings("lbl");
		// The three arrays are read by the same index, so the class and label arrays must be at
		// least as long as the package array. No packages means an empty selection.
		if (p != null)
			for (int i = 0; i < p.length; i++)
				add(p[i], c[i], l[i]);
		inverted = r.getBoolean("inv", false);
		services = r.getBoolean("svc", false);
		apps = r.getBoolean("apps", true);
	}

	public BundleReader pack(int flags)
	{
		return new BundleReader()
			.put("pkg", packages.toArray(new String[0]))
			.put("cls", classes.toArray(new String[0]))
			.put("lbl", labels.toArray(new String[0]))
			.put("inv", inverted)
			.put("svc", services)
			.put("apps", apps);
	}

	public AppSelection copy()
	{
		// A round trip through pack gives new lists, so changes to the copy leave this selection
		// untouched.
		return new AppSelection(pack(0));
	}

	public void add(String pkg, String cls, String label)
	{
		// Duplicates are not checked: an app added twice is held twice, and contains and remove
		// find the first one.
		packages.add(pkg);
		classes.add(cls);
		labels.add(label);
	}

	public boolean contains(String pkg, String cls)
	{
		return indexOf(pkg, cls) != -1;
	}

	public void remove(String pkg, String cls)
	{
		int i = indexOf(pkg, cls);
		if (i != -1) {
			packages.remove(i);
			classes.remove(i);
			labels.remove(i);
		}
	}

	public void clear()
	{
		packages.clear();
		classes.clear();
		labels.clear();
	}

	private int indexOf(String pkg, String cls)
	{
		for (int i = 0; i < packages.size(); i++)
			if (packages.get(i).equals(pkg) && TextUtils.equals(classes.get(i), cls))
				return i;
		return -1;
	}

	public boolean isSet()
	{
		return !packages.isEmpty();
	}

	public int getCount()
	{
		return packages.size();
	}

	public String getPackage(int index)
	{
		return packages.get(index);
	}

	public String getClassName(int index)
	{
		return classes.get(index);
	}

	public String getLabel(int index)
	{
		return labels.get(index);
	}

	/**
	 * The getFirst methods throw on an empty selection, so callers check isSet first.
	 */
	public String getFirstPackage()
	{
		return packages.get(0);
	}

	public String getFirstClassName()
	{
		return classes.get(0);
	}

	public String getFirstLabel()
	{
		return labels.get(0);
	}

	// the labels of all chosen apps, joined
	public String getDisplayName()
	{
		return TextUtils.join(", ", labels);
	}

	// the icon of the first app (of its activity when one is named), or null if it is gone
	public Drawable getIcon(PackageManager pm)
	{
		// An empty selection throws IndexOutOfBoundsException here, and the catch does not take
		// it.
		try
		{
			if (TextUtils.isEmpty(getFirstClassName()))
				return pm.getApplicationIcon(getFirstPackage());
			return pm.getActivityIcon(new ComponentName(getFirstPackage(), getFirstClassName()));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	public void loadIcon(Context context, ImageView view)
	{
		view.setImageDrawable(getIcon(context.getPackageManager()));
	}

	// takes the current labels of the apps that are still installed
	public void init(PackageManager pm)
	{
		for (int i = 0; i < packages.size(); i++) {
			try
			{
				// An entry with no class takes the app's label; an entry with a class takes the
				// activity's own label.
				CharSequence label = TextUtils.isEmpty(classes.get(i))
					? pm.getApplicationInfo(packages.get(i), 0).loadLabel(pm)
					: pm.getActivityInfo(new ComponentName(packages.get(i), classes.get(i)), 0).loadLabel(pm);
				// set keeps the index, so the label stays paired with its package and class.
				labels.set(i, label.toString());
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// an app that is gone keeps its stored label
			}
		}
	}

	public boolean isInverted()
	{
		return inverted;
	}

	public void setInverted(boolean inverted)
	{
		this.inverted = inverted;
	}

	public boolean isServices()
	{
		return services;
	}

	public void setServices(boolean services)
	{
		this.services = services;
	}

	public boolean isApps()
	{
		return apps;
	}

	public void setApps(boolean apps)
	{
		this.apps = apps;
	}
}
