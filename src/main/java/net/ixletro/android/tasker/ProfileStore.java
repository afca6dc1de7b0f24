/*
 * Holds the user's tasks, profiles, scenes and projects in memory, and reads them from and writes
 * them to one text file in the app's private files. It hands out two shared copies, each loaded on
 * first request: one that the editors change and one that the monitor runs. Every entity is built
 * from a BundleReader and packed back into one, so load, save, importFile, init and getBytes all
 * pass through the private reader constructor and pack. save writes the edit store and then drops
 * the run store, so the next getRunStore reads the new file.
 */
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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import java.util.HashMap;

/**
 * The user's projects, profiles, tasks and scenes, kept in the app's own files (FILE). The editors
 * work on the edit store; the monitor runs what was last saved, the run store. Profiles and tasks
 * are known by id, scenes by name; a project index of -1 adds to no project, -2 reads all.
 */
public class ProfileStore
{
	public static final String FILE = "autobackup.xml";

	/**
	 * Both copies are made on first request under the class lock; save sets runStore back to null,
	 * so the run copy is read again from the file while the edit copy stays the same object.
	 */
	private static ProfileStore editStore = null;
	private static ProfileStore runStore = null;

	/**
	 * Tasks and profiles take their ids from this one counter: save(Task), newProfileId and
	 * importFile each hand out the current value and then increment it. It is packed under "next"
	 * and read back, so ids already handed out are not given again after a save and load.
	 */
	private int nextId = 1;
	/**
	 * The TreeMaps keep ids in ascending order, which pack, getTaskNames and getTaskAt follow; the
	 * LinkedHashMap keeps scenes in the order they were put, which getSceneNames returns.
	 */
	private final Map<Integer, Task> tasks = new TreeMap<>();
	private final Map<Integer, Profile> profiles = new TreeMap<>();
	private final Map<String, Scene> scenes = new LinkedHashMap<>();
	private final List<Project> projects = new ArrayList<>();
	// where it was read from, for reload
	private Context appContext = null;
	// run data of the profiles (their counts) changed since the store was last written
	private boolean changed = false;

	/**
	 * Reads the sections in a fixed order: tasks, profiles, scenes, projects. A later entry with
	 * the same id or scene name replaces an earlier one; new ProfileStore(new BundleReader()) is
	 * how the code makes an empty store.
	 */
	private ProfileStore(BundleReader r)
	{
		// An absent counter starts at 1.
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

	/**
	 * Packs each entity with the same flags, in map or list order, under the same keys the reader
	 * constructor reads.
	 */
	public BundleReader pack(int flags)
	{
		List<BundleReader> t = new ArrayList<>(), p = new ArrayList<>(), s = new ArrayList<>(), j = new ArrayList<>();
		for (Task task : tasks.values()) t.add(task.pack(flags));
		for (Profile profile : profiles.values()) p.add(profile.pack(flags));
		for (Scene scene : scenes.values()) s.add(scene.pack(flags));
		for (Project project : projects) j.add(project.pack(flags));
		return new BundleReader().put("next", nextId).putAll("task", t).putAll("prof", p).putAll("scene", s).putAll("proj", j);
	}

	// the store as last saved, or an empty one; ConfigException when the saved file cannot be read
	public static ProfileStore load(Context context)
	{
		// getFileStreamPath resolves the bare file name inside the app's private files folder.
		File file = context.getFileStreamPath(FILE);
		ProfileStore store;
		if (!file.exists())
			store = new ProfileStore(new BundleReader());
		else
			try (InputStream in = new FileInputStream(file)) {
				// The whole file is read into one array sized by its length.
				byte[] data = new byte[(int) file.length()];
				int read = 0;
				while (read < data.length)
					read += in.read(data, read, data.length - read);
				String text = new String(data, StandardCharsets.UTF_8);
				BundleReader r = new BundleReader(text);
				// The flag is set when the text is not blank but parses to an empty bundle. A
				// blank file leaves it false, and a missing file does not touch it at all.
				unreadable = text.trim().length() > 0 && r.toBundle().isEmpty();
				store = new ProfileStore(r);
			}
			catch (IOException e) {
				unreadable = true;
				Logger.error("ProfileStore", "load: " + e);
				// The IOException is rethrown wrapped in ConfigException, so no store is returned
				// and neither singleton is set.
				throw new ConfigException(e);
			}
		// The application context is kept, not the caller's, so reload can read the file again
		// without holding on to an activity.
		store.appContext = context.getApplicationContext();
		return store;
	}

	// writes the store; what the monitor runs is read again from it
	public boolean save(Context context)
	{
		// FileOutputStream replaces the whole file with the packed text; flags 0 is the same form
		// getBytes(0) gives.
		try (OutputStream out = new FileOutputStream(context.getFileStreamPath(FILE))) {
			out.write(pack(0).toText(0).getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			Logger.error("ProfileStore", "save: " + e);
			// On a failed write the run store is kept, so the monitor goes on with the previous
			// data.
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

	public static ProfileStore getTaskStore(Context context)
	{
		return getEditStore(context);
	}

	/**
	 * A negative index (-1 or -2) adds nothing. A scene name makes the entry a scene; otherwise
	 * the id counts as a profile when a profile of that id is already stored, else as a task.
	 * save(Profile) puts the profile in the map first, so this check finds it.
	 */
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

	/**
	 * Scans in id order and returns the first task with that name; name must not be null.
	 */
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
		// An id of -1 marks a new task: with nextId at 7 the task gets 7 and nextId becomes 8. Any
		// other id replaces the task already stored under it.
		if (task.getId() == -1)
			task.setId(nextId++);
		tasks.put(task.getId(), task);
		addToProject(projectIndex, task.getId(), null);
	}

	public void deleteTask(int id)
	{
		// The id stays in any project that lists it.
		tasks.remove(id);
	}

	// the names of the named tasks
	public List<String> getTaskNames(int projectIndex, SortOrder order)
	{
		List<String> names = new ArrayList<>();
		for (Task task : tasks.values())
			if (task.hasName() && (projectIndex == -2 || projects.get(projectIndex).accepts(task.getId())))
				names.add(task.getName());
		// Alpha sorts ignoring case; any other order leaves the names in id order.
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
		// The map's live key set: it follows later changes to the store, and removing a key from
		// it removes that profile.
		return profiles.keySet();
	}

	public List<Profile> getProfiles()
	{
		return new ArrayList<>(profiles.values());
	}

	public void save(Profile profile, int projectIndex)
	{
		// The profile must already have its id, for example from newProfileId; a profile with the
		// same id is replaced.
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
		// The name is the key, so saving a scene with a stored name replaces that scene.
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
		// The live list: changing it changes the store, and every projectIndex in this class is a
		// position in it.
		return projects;
	}

	/**
	 * Takes in a shared file's store (ProfileStore's own form) when it holds a thing of the kind its
	 * name ends with (.tsk.xml, .prf.xml, .scn.xml, .prj.xml): its tasks and profiles get free ids,
	 * a taken name a free one, and what refers to them follows. False, taking nothing, otherwise.
	 */
	public boolean importFile(String fileName, byte[] data)
	{
		ProfileStore from = new ProfileStore(new BundleReader(new String(data, StandardCharsets.UTF_8)));
		// The file must hold something of the kind its ending names; any other ending is refused.
		// The check comes before any change, so a refused file leaves this store as it was.
		if (fileName.endsWith(".tsk.xml") ? from.tasks.isEmpty() : fileName.endsWith(".prf.xml") ? from.profiles.isEmpty()
				: fileName.endsWith(".scn.xml") ? from.scenes.isEmpty() : !fileName.endsWith(".prj.xml") || from.projects.isEmpty())
			return false;
		// ids maps an id in the file to its new id here, and sceneNames maps an old scene name to
		// its new one. Tasks go first, then scenes, then profiles, so profiles and projects can
		// look up what they refer to.
		Map<Integer, Integer> ids = new HashMap<>();
		Map<String, String> sceneNames = new HashMap<>();
		// The names already in use; freeName adds each name it hands out, so two imported tasks
		// cannot take the same name either.
		List<String> taken = getTaskNames(-2, SortOrder.Alpha);
		for (Task task : from.tasks.values()) {
			// With task 3 in the file and nextId at 12, ids gets 3 to 12, the task becomes 12 and
			// nextId becomes 13. The parsed Task object itself is changed and stored.
			ids.put(task.getId(), nextId);
			task.setId(nextId++);
			if (task.hasName())
				task.setName(freeName(task.getName(), taken));
			tasks.put(task.getId(), task);
		}
		taken = new ArrayList<>(scenes.keySet());
		for (Scene scene : from.scenes.values()) {
			sceneNames.put(scene.getName(), freeName(scene.getName(), taken));
			scene.setName(sceneNames.get(scene.getName()));
			scenes.put(scene.getName(), scene);
		}
		taken = new ArrayList<>();
		for (Profile profile : profiles.values())
			taken.add(profile.getName());
		for (Profile old : from.profiles.values()) {
			// The profile is rebuilt from its packed form with the new id and a free name put in;
			// nextId is incremented only on the next line, after the mapping is recorded.
			Profile profile = new Profile(old.pack(0).put("id", nextId).put("name", freeName(old.getName(), taken)));
			ids.put(old.getId(), nextId++);
			// Task slots 0 and 1 are pointed at the new ids. A task id that was not in the file
			// keeps its value.
			for (int which = 0; which < 2; which++)
				if (ids.containsKey(old.getTaskId(which)))
					profile.setTaskId(which, ids.get(old.getTaskId(which)));
			profiles.put(profile.getId(), profile);
		}
		taken = new ArrayList<>();
		for (Project project : projects)
			taken.add(project.getName());
		for (Project old : from.projects) {
			// Members are renamed through the two maps, and any that were not in the file are kept
			// as they are. The config object is taken over from the parsed project.
			Project project = new Project(freeName(old.getName(), taken));
			for (int id : old.getProfileIds())
				project.addProfile(ids.containsKey(id) ? ids.get(id) : id);
			for (int id : old.getTaskIds())
				project.addTask(ids.containsKey(id) ? ids.get(id) : id);
			for (String name : old.getSceneNames())
				project.addScene(sceneNames.containsKey(name) ? sceneNames.get(name) : name);
			project.setConfig(old.getConfig());
			projects.add(project);
		}
		return true;
	}

	// the name, or the first of "name 2", "name 3"... not taken; it is taken from then on
	private static String freeName(String name, Collection<String> taken)
	{
		// With "Alarm" and "Alarm 2" taken, this returns "Alarm 3" and adds it to taken, which
		// must therefore be modifiable. A null name is returned as it is, and null is added.
		String free = name;
		for (int i = 2; free != null && taken.contains(free); i++)
			free = name + " " + i;
		taken.add(free);
		return free;
	}

	// --- for the pickers of the argument editors

	// the variables the store's tasks refer to in their text args, sorted
	public List<String> getVariables()
	{
		java.util.TreeSet<String> names = new java.util.TreeSet<>();
		// A name is % followed by a letter and at least one more letter, digit or underscore, so
		// "%x" is not found but "%xy" is; the TreeSet removes duplicates and sorts the names.
		java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("%[A-Za-z][A-Za-z0-9_]+");
		for (Task task : tasks.values())
			for (TaskAction action : task.getActions())
				for (int i = 0; i < action.getArgCount(); i++)
					if (action.getArgType(i) == 1 && action.getStringArg(i).getValue() != null) {
						java.util.regex.Matcher m = pattern.matcher(action.getStringArg(i).getValue());
						while (m.find())
							names.add(m.group());
					}
		return new ArrayList<>(names);
	}

	// the labels of the named tasks: their names
	public List<String> getLabels(List<String> taskNames)
	{
		return new ArrayList<>(taskNames);
	}

	// the icons of the named tasks
	public List<ArgImage> getIcons(List<String> taskNames)
	{
		List<ArgImage> icons = new ArrayList<>();
		for (String taskName : taskNames)
			icons.add(getTask(taskName).getIcon());
		return icons;
	}

	// a new, empty task, not yet stored
	public static Task newTask()
	{
		// The task is in no map until it is passed to save(Task, int).
		return new Task(new BundleReader());
	}

	// --- a project on its own: the project (entity 0) with its profiles, tasks and scenes, as the
	// app configuration (KidConfig) gets it

	private Context context = null;
	/**
	 * Package name to label, filled by loadPlugins and sorted by package name.
	 */
	private final Map<String, String> plugins = new TreeMap<>();

	// an empty store, for init to fill
	public ProfileStore()
	{
	}

	// fills the store from the bytes of getBytes; the tag names the caller in the log
	public void init(Context context, String tag, byte[] data)
	{
		// The context is kept for loadPlugins and getPlugins, so init must come before them. The
		// bytes are parsed into a separate store and then merged, so entries already here are kept
		// or replaced by id or name, while nextId is taken from the bytes.
		this.context = context;
		ProfileStore from = new ProfileStore(new BundleReader(new String(data, StandardCharsets.UTF_8)));
		nextId = from.nextId;
		tasks.putAll(from.tasks);
		profiles.putAll(from.profiles);
		scenes.putAll(from.scenes);
		projects.addAll(from.projects);
		Logger.debug(tag, "store: " + projects.size() + " projects, " + tasks.size() + " tasks");
	}

	public byte[] getBytes(int flags)
	{
		// The same text that save writes when flags is 0, and the form that init reads back.
		return pack(flags).toText(0).getBytes(StandardCharsets.UTF_8);
	}

	public Project getProject(int index)
	{
		return projects.get(index);
	}

	// a store of the project at index alone, with its profiles, tasks and scenes
	public ProfileStore getProjectStore(int index)
	{
		// The project is copied through pack, so the new store's member lists are its own, but its
		// profiles, tasks and scenes are the same objects as here. Members that are not stored are
		// left out, and nextId is copied so ids handed out there do not repeat those here.
		Project project = projects.get(index);
		ProfileStore one = new ProfileStore(new BundleReader());
		one.nextId = nextId;
		one.projects.add(new Project(project.pack(0)));
		for (int id : project.getProfileIds())
			if (profiles.containsKey(id))
				one.profiles.put(id, profiles.get(id));
		for (int id : project.getTaskIds())
			if (tasks.containsKey(id))
				one.tasks.put(id, tasks.get(id));
		for (String name : project.getSceneNames())
			if (scenes.containsKey(name))
				one.scenes.put(name, scenes.get(name));
		return one;
	}

	// a scene of the project has an element of the type
	public boolean hasType(int index, ElementType type)
	{
		// A scene the project names but the store lacks is skipped.
		for (String name : projects.get(index).getSceneNames())
			if (scenes.containsKey(name) && scenes.get(name).hasType(type))
				return true;
		return false;
	}

	// the id of the named task, -1 for none
	public int findTaskId(String name)
	{
		Task task = getTask(name);
		return task == null ? -1 : task.getId();
	}

	// the name of the task, null when there is no such named task
	public String getTaskName(int taskId)
	{
		Task task = tasks.get(taskId);
		return task == null || !task.hasName() ? null : task.getName();
	}

	// the number of tasks
	public int getTaskCount()
	{
		return tasks.size();
	}

	// looks up the plugins the store's contexts use, with their labels (context of init)
	public void loadPlugins()
	{
		// Slots from 4 up are checked, and each must hold an ArgContext. Slot 7 looks its code up
		// through ButtonTypes, which is refreshed first, and the other slots through ArgHelper.
		// One entry is kept per package, so a package found twice keeps the last label.
		plugins.clear();
		PackageManager pm = context.getPackageManager();
		ButtonTypes.refresh(pm);
		for (Profile profile : profiles.values())
			for (int slot = 4; slot < Profile.SLOT_COUNT; slot++) {
				if (!profile.hasContext(slot))
					continue;
				int code = ((ArgContext) profile.getContext(slot)).getCode();
				ComponentName plugin = slot == 7 ? ButtonTypes.getPlugin(code) : ArgHelper.getPlugin(code);
				if (plugin != null)
					plugins.put(plugin.getPackageName(), slot == 7 ? ButtonTypes.getName(code) : ArgHelper.getName(code));
			}
	}

	// the plugins load found, package to label; with installedOnly only those still installed
	public HashMap<String, String> getPlugins(boolean installedOnly)
	{
		// With installedOnly, getPackageInfo throws NameNotFoundException for a package that is
		// gone, and that entry is only logged; without it every entry is copied. The result is
		// always a new map.
		HashMap<String, String> found = new HashMap<>();
		for (Map.Entry<String, String> e : plugins.entrySet()) {
			try {
				if (installedOnly)
					context.getPackageManager().getPackageInfo(e.getKey(), 0);
				found.put(e.getKey(), e.getValue());
			}
			catch (PackageManager.NameNotFoundException gone) {
				Logger.debug("ProfileStore", "plugin gone: " + e.getKey());
			}
		}
		return found;
	}

	// --- what the action editor looks up

	// 1 for a scene with an element that takes input, else 0 (see SceneDisplayMode)
	public int getSceneType(String sceneName)
	{
		return sceneHasInput(sceneName) ? 1 : 0;
	}

	public boolean sceneHasInput(String sceneName)
	{
		// sceneName must name a stored scene; the first TEXTEDIT element decides.
		Scene scene = scenes.get(sceneName);
		for (int i = 0; i < scene.size(); i++)
			if (scene.getElement(i).isType(ElementType.TEXTEDIT))
				return true;
		return false;
	}

	// a scene shown full window needs its size
	public boolean isSceneCompatible(String sceneName)
	{
		// The scene must be stored, and both its width and height must be above zero.
		Scene scene = scenes.get(sceneName);
		return scene.getWidth() > 0 && scene.getHeight() > 0;
	}

	// the names of the scene's elements an action code works on (-1: all)
	public List<String> getElementNames(String sceneName, int actionCode)
	{
		List<String> names = new ArrayList<>();
		Scene scene = scenes.get(sceneName);
		for (int i = 0; i < scene.size(); i++) {
			ElementData element = scene.getElement(i);
			// -1 takes every element; otherwise an element counts when its type is among those
			// ElementData lists for the code.
			if (actionCode == -1 || ElementData.getElementTypes(actionCode).contains(element.getType()))
				names.add(element.getName());
		}
		return names;
	}

	public boolean hasElement(String sceneName, String elementName, boolean ignoreCase)
	{
		return findElement(sceneName, elementName, ignoreCase) != null;
	}

	// null when the scene has no such element
	public ElementType getElementType(String sceneName, String elementName)
	{
		ElementData element = findElement(sceneName, elementName, false);
		return element == null ? null : element.getType();
	}

	private ElementData findElement(String sceneName, String elementName, boolean ignoreCase)
	{
		// The scene must be stored; the first element whose name matches, exactly or ignoring
		// case, is returned.
		Scene scene = scenes.get(sceneName);
		for (int i = 0; i < scene.size(); i++) {
			String name = scene.getElement(i).getName();
			if (ignoreCase ? elementName.equalsIgnoreCase(name) : elementName.equals(name))
				return scene.getElement(i);
		}
		return null;
	}

	// whether a task has an action of the code whose string arg names it (a scene an action makes)
	public boolean hasActionNaming(int actionCode, int arg, String name)
	{
		// The code is compared first, so arg is only looked at on actions of that code, and only a
		// string arg (type 1) equal to name counts.
		for (Task task : tasks.values())
			for (TaskAction action : task.getActions())
				if (action.getCode() == actionCode && action.getArgType(arg) == 1
						&& name.equals(action.getStringArg(arg).getValue()))
					return true;
		return false;
	}

	public List<Integer> getTaskIds(String name)
	{
		List<Integer> ids = new ArrayList<>();
		// Several tasks can share a name; all their ids are returned in id order.
		for (Task task : tasks.values())
			if (name.equals(task.getName()))
				ids.add(task.getId());
		return ids;
	}

	// the enter task of an active profile
	public boolean isTaskActive(int taskId)
	{
		// Only slot 0 of each profile is compared, and only on profiles that are active.
		for (Profile profile : profiles.values())
			if (profile.isActive() && profile.getTaskId(0) == taskId)
				return true;
		return false;
	}

	// the scene names of a project (-2 all); withEmpty keeps the scenes without elements
	public List<String> getSceneNames(int projectIndex, SortOrder order, boolean withEmpty)
	{
		List<String> names = new ArrayList<>();
		for (Scene scene : scenes.values())
			if ((withEmpty || scene.size() > 0) && (projectIndex == -2 || projects.get(projectIndex).getSceneNames().contains(scene.getName())))
				names.add(scene.getName());
		if (order == SortOrder.Alpha)
			Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	// the named tasks, of one project or (-2) of all
	public ArrayList<Task> getTasks(int projectIndex, SortOrder order)
	{
		ArrayList<Task> named = new ArrayList<>();
		// getTask(name) finds the first task of each name by id, so two tasks sharing a name both
		// give that first task.
		for (String name : getTaskNames(projectIndex, order))
			named.add(getTask(name));
		return named;
	}

	// --- for the monitor

	// the index-th task by id (a kid app's first task gives its icon)
	public Task getTaskAt(int index)
	{
		// The tasks are copied into a list in id order on every call; index must be below
		// getTaskCount().
		return new ArrayList<>(tasks.values()).get(index);
	}

	public boolean hasProfile(int id)
	{
		return profiles.containsKey(id);
	}

	// the profiles of that name, null when there is none
	public List<Profile> getProfilesByName(String name)
	{
		List<Profile> found = new ArrayList<>();
		for (Profile p : profiles.values())
			if (name.equals(p.getName()))
				found.add(p);
		// null, not an empty list, when no profile has the name.
		return found.isEmpty() ? null : found;
	}

	// some profile has a context in the slot
	public boolean usesContext(int slot)
	{
		for (Profile p : profiles.values())
			if (p.hasContext(slot))
				return true;
		return false;
	}

	// some task has an action of the code
	public boolean containsCode(int actionCode)
	{
		for (Task task : tasks.values())
			for (TaskAction action : task.getActions())
				if (action.getCode() == actionCode)
					return true;
		return false;
	}

	public void markChanged(boolean changed)
	{
		// Only this method sets the flag; nothing else in the store changes it.
		this.changed = changed;
	}

	public boolean isChanged()
	{
		return changed;
	}

	/**
	 * Reads the saved file again: its tasks and scenes replace these; with profiles also the
	 * profiles (a store whose profiles the monitor indexes keeps its own).
	 */
	public void reload(boolean profilesToo)
	{
		// Needs a store made by load, since only load sets appContext. load can throw
		// ConfigException before anything here is cleared, leaving the store as it was.
		ProfileStore saved = load(appContext);
		tasks.clear();
		tasks.putAll(saved.tasks);
		scenes.clear();
		scenes.putAll(saved.scenes);
		// The larger counter is kept, so ids this store has already handed out are not given
		// again.
		nextId = Math.max(nextId, saved.nextId);
		if (profilesToo) {
			profiles.clear();
			profiles.putAll(saved.profiles);
			projects.clear();
			projects.addAll(saved.projects);
		}
	}

	/**
	 * Adds to names the variables the profiles' contexts (and with tasksToo the tasks' actions,
	 * with scenesToo the scenes' elements) refer to, and tells VariableStore of each, so that it
	 * knows which built-in variables are in use.
	 */
	public void scanVariableUses(Context context, Set names, boolean tasksToo, boolean scenesToo)
	{
		// Every slot is checked, and only contexts that are ArgHolders are scanned.
		for (Profile p : profiles.values())
			for (int slot = 0; slot < Profile.SLOT_COUNT; slot++)
				if (p.getContext(slot) instanceof ArgHolder)
					addVariables((ArgHolder) p.getContext(slot), names);
		if (tasksToo)
			for (Task task : tasks.values())
				for (TaskAction action : task.getActions())
					addVariables(action, names);
		if (scenesToo)
			for (Scene scene : scenes.values())
				VariableStore.findVariables(scene.pack(0).toText(0), names);
		// Every name in the set is passed to addUse, including names that were there before this
		// call.
		for (Object name : names)
			VariableStore.addUse((String) name);
	}

	private static void addVariables(ArgHolder holder, Set names)
	{
		// String args (type 1) are scanned for names inside their text; an int arg (type 0) that
		// holds a variable adds that variable's name.
		for (int i = 0; i < holder.getArgCount(); i++)
			if (holder.getArgType(i) == 1)
				VariableStore.findVariables(holder.getStringArg(i).getValue(), names);
			else if (holder.getArgType(i) == 0 && holder.getIntArg(i).isVariable())
				names.add(holder.getIntArg(i).getVariable());
	}

	// --- for screens that only add to the data (ConfigState.Passive: the widget set-up)

	// the data file was there but could not be read when it was last loaded
	private static boolean unreadable = false;

	// the data could not be read: a screen of the state must not write over it
	public static synchronized boolean isUnreadable(ConfigState state)
	{
		// The state is not looked at; the flag is the one the last load set.
		return unreadable;
	}

	// the edit store when it is loaded; else (load) loaded now, or null
	public static synchronized ProfileStore getEditStore(ConfigState state, Context context, boolean load)
	{
		// Without load this gives null until the edit store exists, so a screen can ask without
		// causing the file to be read.
		return editStore != null || load ? getEditStore(context) : null;
	}
}
