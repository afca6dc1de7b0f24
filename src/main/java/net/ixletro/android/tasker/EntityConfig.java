/*
 * Holds a project's settings for building it into an app, and moves them to and from a
 * BundleReader. The reading constructor takes back exactly the keys pack writes, so the two must
 * change together. Permissions, features and plugin tags sit in linked collections, so they keep
 * the order they were added in, and adding one twice keeps a single entry. Features go out as two
 * entries: "featn", the ordered names, and "feats", a nested reader holding each name's on or off
 * value.
 */
package net.ixletro.android.tasker;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A project's settings for making it into an app of its own: the app's package name,
 * description, check interval, the id of the task it starts (-1 none), whether it is flagged
 * (may write to storage), an optional URL, the permissions and device features it asks for,
 * the plugins it leaves out. Its key is the package name: shown with the project's name, and the
 * first permission of the app configured again (KidConfig), so a renamed app keeps the old one's.
 */
public class EntityConfig
{
	private String name = null;
	private String description = null;
	private int interval = 0;
	/**
	 * -1 means there is no task to start, both for a new config and for one read back without a
	 * "task" entry.
	 */
	private int taskId = -1;
	private boolean flagged = false;
	private String url = null;
	private final Set<String> permissions = new LinkedHashSet<>();
	private final Map<String, Boolean> features = new LinkedHashMap<>();
	private final Set<String> pluginTags = new LinkedHashSet<>();

	public EntityConfig()
	{
	}

	/**
	 * Missing keys fall back to an interval of 0, task -1 and not flagged. A feature listed in
	 * "featn" but missing from "feats" reads as on.
	 */
	public EntityConfig(BundleReader r)
	{
		name = r.getString("name");
		description = r.getString("desc");
		interval = r.getInt("intv", 0);
		taskId = r.getInt("task", -1);
		flagged = r.getBoolean("flag", false);
		url = r.getString("url");
		permissions.addAll(Arrays.asList(r.getStrings("perms")));
		BundleReader f = r.getReader("feats");
		// The names come from "featn" and the values from the nested "feats" reader, so the order
		// of the names decides the order of the map.
		for (String feature : r.getStrings("featn"))
			features.put(feature, f.getBoolean(feature, true));
		pluginTags.addAll(Arrays.asList(r.getStrings("plugs")));
	}

	/**
	 * flags is not read; every field is written, whatever its value.
	 */
	public BundleReader pack(int flags)
	{
		BundleReader f = new BundleReader();
		for (Map.Entry<String, Boolean> e : features.entrySet())
			f.put(e.getKey(), e.getValue().booleanValue());
		// The nested feature reader f is built first and then stored under "feats" next to the
		// name list.
		return new BundleReader().put("name", name).put("desc", description).put("intv", interval)
			.put("task", taskId).put("flag", flagged).put("url", url)
			.put("perms", permissions.toArray(new String[0]))
			.put("featn", features.keySet().toArray(new String[0])).put("feats", f)
			.put("plugs", pluginTags.toArray(new String[0]));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean hasDescription()
	{
		return !TextUtils.isEmpty(description);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	// the id of the task the app starts
	public int getTaskId()
	{
		return taskId;
	}

	public void setTaskId(int taskId)
	{
		this.taskId = taskId;
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	public void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}

	public boolean hasUrl()
	{
		return !TextUtils.isEmpty(url);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * An unset name gives "", so the key is never null.
	 */
	public String getKey()
	{
		return name == null ? "" : name;
	}

	public void addPermission(String permission)
	{
		permissions.add(permission);
	}

	public boolean hasPermissions()
	{
		return !permissions.isEmpty();
	}

	/**
	 * Returns the field itself, so a caller's changes to the collection reach this config.
	 */
	public Collection<String> getPermissions()
	{
		return permissions;
	}

	public void setFeature(String feature, boolean on)
	{
		features.put(feature, on);
	}

	public boolean hasFeatureSetting(String feature)
	{
		return features.containsKey(feature);
	}

	public boolean getFeatureSetting(String feature)
	{
		return features.get(feature);
	}

	// a plugin the app leaves out
	public void addPluginTag(String plugin)
	{
		pluginTags.add(plugin);
	}

	/**
	 * True for a tag added with addPluginTag.
	 */
	public boolean hasPlugin(String plugin)
	{
		return pluginTags.contains(plugin);
	}
}
