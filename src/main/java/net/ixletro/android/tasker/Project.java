/*
 * Keeps one project's member lists and its app settings, and converts them to and from a
 * BundleReader; ProfileStore owns the projects and adds members through addProfile, addTask and
 * addScene. The getters return the live lists, so a caller that changes them changes the project.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A project: a name, the ids of its profiles and tasks, the names of its scenes, and its
 * settings for being made into an app of its own (null until set).
 */
public class Project
{
	private final String name;
	private final List<Integer> profileIds = new ArrayList<>();
	private final List<Integer> taskIds = new ArrayList<>();
	private final List<String> sceneNames = new ArrayList<>();
	private EntityConfig config = null;

	public Project(String name)
	{
		this.name = name;
	}

	public Project(BundleReader r)
	{
		name = r.getString("name");
		// Ids are read from a nested reader under the keys "0", "1" and so on.
		readIds(r.getReader("profs"), profileIds);
		readIds(r.getReader("tasks"), taskIds);
		for (String scene : r.getStrings("scenes"))
			sceneNames.add(scene);
		BundleReader c = r.getReader("cfg");
		if (c != null)
			config = new EntityConfig(c);
	}

	public BundleReader pack(int flags)
	{
		return new BundleReader().put("name", name).put("profs", packIds(profileIds)).put("tasks", packIds(taskIds))
			.put("scenes", sceneNames.toArray(new String[0])).put("cfg", config == null ? null : config.pack(flags));
	}

	// ids under "0", "1"...
	private static BundleReader packIds(List<Integer> ids)
	{
		BundleReader r = new BundleReader();
		for (int i = 0; i < ids.size(); i++)
			r.put(String.valueOf(i), ids.get(i).intValue());
		return r;
	}

	private static void readIds(BundleReader r, List<Integer> ids)
	{
		// Reading stops at the first missing key, so keys 0, 1 and 3 give two ids; a value that
		// cannot be read as an int becomes -1.
		for (int i = 0; r.has(String.valueOf(i)); i++)
			ids.add(r.getInt(String.valueOf(i), -1));
	}

	public String getName()
	{
		return name;
	}

	public List<Integer> getProfileIds()
	{
		return profileIds;
	}

	// the ids of its tasks
	public List<Integer> getTaskIds()
	{
		return taskIds;
	}

	public List<String> getSceneNames()
	{
		return sceneNames;
	}

	public void addProfile(int profileId)
	{
		// Nothing checks for duplicates, so adding an id twice lists it twice, and the same holds
		// for tasks and scenes.
		profileIds.add(profileId);
	}

	public void addTask(int taskId)
	{
		taskIds.add(taskId);
	}

	public void addScene(String sceneName)
	{
		sceneNames.add(sceneName);
	}

	// the task is one of its own
	public boolean accepts(int taskId)
	{
		return taskIds.contains(taskId);
	}

	public EntityConfig getConfig()
	{
		return config;
	}

	public void setConfig(EntityConfig config)
	{
		this.config = config;
	}

	// where exported and imported project files are kept
	public static File getExportDir()
	{
		return new File(Utils.getStorageDir(), "projects");
	}
}
