package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The user's projects, profiles, tasks and scenes, kept in the app's own files (FILE). The editors
 * work on the edit store; the monitor runs what was last saved, the run store. Profiles and tasks
 * are known by id, scenes by name; a project index of -1 adds to no project, -2 reads all.
 */
public class ProfileStore
{
	public static final String FILE = "autobackup.xml";

	private static ProfileStore editStore = null;
	private static ProfileStore runStore = null;

	private int nextId = 1;
	private final Map<Integer, Task> tasks = new TreeMap<>();
	private final Map<Integer, Profile> profiles = new TreeMap<>();
	private final Map<String, Scene> scenes = new LinkedHashMap<>();
	private final List<Project> projects = new ArrayList<>();

	private ProfileStore(BundleReader r)
	{
		nextId = r.getInt("next", 1);
		for (BundleReader t : r.getReaders("task")) {
			Task task = new Task(t);
			tasks.put(task.getId(), task);
		}
		for (BundleReader p : r.getReaders("prof")) {
			Profile profile = new Profile(p);
			profiles.put(profile.getId(), profile);
		}
		for (BundleReader s : r.getReaders("scene")) {
			Scene scene = new Scene(s);
			scenes.put(scene.getName(), scene);
		}
		for (BundleReader p : r.getReaders("proj"))
			projects.add(new Project(p));
	}

	public BundleReader pack(int flags)
	{
		List<BundleReader> t = new ArrayList<>(), p = new ArrayList<>(), s = new ArrayList<>(), j = new ArrayList<>();
		for (Task task : tasks.values()) t.add(task.pack(flags));
		for (Profile profile : profiles.values()) p.add(profile.pack(flags));
		for (Scene scene : scenes.values()) s.add(scene.pack(flags));
		for (Project project : projects) j.add(project.pack(flags));
		return new BundleReader().put("next", nextId).putAll("task", t).putAll("prof", p).putAll("scene", s).putAll("proj", j);
	}

	// the store as last saved, or an empty one
	public static ProfileStore load(Context context)
	{
		File file = context.getFileStreamPath(FILE);
		if (!file.exists())
			return new ProfileStore(new BundleReader());
		try (InputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length)
				read += in.read(data, read, data.length - read);
			String text = new String(data, StandardCharsets.UTF_8);
			BundleReader r = new BundleReader(text);
			unreadable = text.trim().length() > 0 && r.toBundle().isEmpty();
			return new ProfileStore(r);
		}
		catch (IOException e) {
			unreadable = true;
			Logger.error("ProfileStore", "load: " + e);
			return new ProfileStore(new BundleReader());
		}
	}

	// writes the store; what the monitor runs is read again from it
	public boolean save(Context context)
	{
		try (OutputStream out = new FileOutputStream(context.getFileStreamPath(FILE))) {
			out.write(pack(0).toText(0).getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			Logger.error("ProfileStore", "save: " + e);
			return false;
		}
		runStore = null;
		return true;
	}

	public static synchronized ProfileStore getEditStore(Context context)
	{
		if (editStore == null)
			editStore = load(context);
		return editStore;
	}

	public static synchronized ProfileStore getRunStore(Context context)
	{
		if (runStore == null)
			runStore = load(context);
		return runStore;
	}

	public static ProfileStore getInstance(Context context)
	{
		return getEditStore(context);
	}

	public static ProfileStore taskRef(Context context)
	{
		return getEditStore(context);
	}

	private void addToProject(int projectIndex, int id, String sceneName)
	{
		if (projectIndex < 0)
			return;
		Project project = projects.get(projectIndex);
		if (sceneName != null)
			project.addScene(sceneName);
		else if (profiles.containsKey(id))
			project.addProfile(id);
		else
			project.addTask(id);
	}

	// --- tasks

	public Task getTask(int id)
	{
		return tasks.get(id);
	}

	public Task getTask(String name)
	{
		for (Task task : tasks.values())
			if (name.equals(task.getName()))
				return task;
		return null;
	}

	// stores a new task (giving it an id) or replaces the one of its id
	public void save(Task task, int projectIndex)
	{
		if (task.getId() == -1)
			task.setId(nextId++);
		tasks.put(task.getId(), task);
		addToProject(projectIndex, task.getId(), null);
	}

	public void deleteTask(int id)
	{
		tasks.remove(id);
	}

	// the names of the named tasks
	public List<String> getTaskNames(int projectIndex, SortOrder order)
	{
		List<String> names = new ArrayList<>();
		for (Task task : tasks.values())
			if (task.hasName() && (projectIndex == -2 || projects.get(projectIndex).accepts(task.getId())))
				names.add(task.getName());
		if (order == SortOrder.Alpha)
			Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	// --- profiles

	public int newProfileId()
	{
		return nextId++;
	}

	public Profile getProfile(int id)
	{
		return profiles.get(id);
	}

	public Set<Integer> getProfileIds()
	{
		return profiles.keySet();
	}

	public List<Profile> getProfiles()
	{
		return new ArrayList<>(profiles.values());
	}

	public void save(Profile profile, int projectIndex)
	{
		profiles.put(profile.getId(), profile);
		addToProject(projectIndex, profile.getId(), null);
	}

	public void deleteProfile(int id)
	{
		profiles.remove(id);
	}

	// --- scenes

	public boolean exists(String sceneName)
	{
		return scenes.containsKey(sceneName);
	}

	public Scene getScene(String sceneName)
	{
		return scenes.get(sceneName);
	}

	public List<String> getSceneNames()
	{
		return new ArrayList<>(scenes.keySet());
	}

	public void save(Scene scene, int projectIndex)
	{
		scenes.put(scene.getName(), scene);
		addToProject(projectIndex, -1, scene.getName());
	}

	public void deleteScene(String sceneName)
	{
		scenes.remove(sceneName);
	}

	// --- projects

	public List<Project> getProjects()
	{
		return projects;
	}

	// --- for screens that only add to the data (ConfigState.Passive: the widget set-up)

	// the data file was there but could not be read when it was last loaded
	private static boolean unreadable = false;

	// the data could not be read: a screen of the state must not write over it
	public static synchronized boolean isUnreadable(ConfigState state)
	{
		return unreadable;
	}

	// the edit store when it is loaded; else (load) loaded now, or null
	public static synchronized ProfileStore getEditStore(ConfigState state, Context context, boolean load)
	{
		return editStore != null || load ? getEditStore(context) : null;
	}
}
