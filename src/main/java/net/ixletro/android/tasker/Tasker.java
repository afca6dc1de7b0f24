/*
 * The main screen lists the store's profiles, tasks and scenes, with a parallel list of keys per
 * kind so that a tapped row finds its item. A new profile is built in steps across dialogs and
 * editor activities: a context chosen and edited, then the enter task, then an optional exit task.
 * Between those steps, editedProfile, editedSlot and taskWhich carry the state, and
 * onActivityResult resumes the flow. Every change is saved to the store, the lists are rebuilt,
 * and the monitor service is told.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// the app's main screen: the user's profiles, tasks and scenes
public class Tasker extends MyActivity
{
	/**
	 * Request codes and menu ids are separate numbering spaces, so a request code may share a
	 * value with a menu id.
	 */
	private static final int MENU_NEW_TASK = 1;
	private static final int REQUEST_EDIT_TASK = 1;
	private static final int MENU_NEW_SCENE = 2;
	private static final int REQUEST_SCENE_EDIT = 3;
	// the project menu: a project is configured as an app of its own (KidConfig)
	private static final int MENU_PROJECT_APP = 3;
	// KidConfig's request codes start here, plus the project's index
	private static final int REQUEST_APP_CONFIG = 100;
	private static final int MENU_SETTINGS = 4, MENU_SEARCH = 5, MENU_HELP = 6, MENU_NEW_PROFILE = 7, MENU_IMPORT = 8;
	/**
	 * These codes must stay below REQUEST_APP_CONFIG, or onActivityResult would read them as a
	 * project's index.
	 */
	private static final int REQUEST_CONTEXT = 4, REQUEST_PROFILE_TASK = 5;

	// the context each profile slot holds (0 app, 1 time, 2 day, 3 location, 4-6 state, 7 event), by
	// its label; a new profile starts with one of those that have an editor
	private static final int[] slotLabels = { R.string.context_app, R.string.context_time, R.string.context_day,
		R.string.context_location, R.string.context_state, R.string.context_state, R.string.context_state, R.string.context_event };
	/**
	 * Slot 2 has no editor, so a day context is never offered or opened; slots 5 and 6 are reached
	 * by stepping on from 4.
	 */
	private static final int[] editorSlots = { 0, 1, 3, 4, 7 };

	// the kinds of list, by position in listIds
	private static final int PROFILES = 0, TASKS = 1, SCENES = 2;
	// a new project is named as the others are, not listed
	private static final int PROJECTS = 3;
	private static final int[] listIds = { R.id.profile_list, R.id.task_list, R.id.scene_list };

	private ProfileStore store;
	// the profile being made or changed, the slot of the context in its editor, and which of its
	// tasks (0 enter, 1 exit) is being chosen
	private Profile editedProfile = null;
	private int editedSlot, taskWhich;
	/**
	 * One key list per kind, holding Integer ids for profiles and tasks and String names for
	 * scenes. Its entries are in the same order as that kind's rows, so the listeners use the row
	 * position as the index; it must be rebuilt whenever the adapter is.
	 */
	private final List<List<Object>> keys = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasker);
		store = ProfileStore.getEditStore(this);
		for (int kind = 0; kind < listIds.length; kind++) {
			// The key lists must exist before refreshLists, which reads them by kind.
			keys.add(new ArrayList<>());
			((ListView) findViewById(listIds[kind])).setOnItemLongClickListener(new ItemLongClickListener(kind));
		}
		((ListView) findViewById(R.id.task_list)).setOnItemClickListener(new TaskClickListener());
		((ListView) findViewById(R.id.scene_list)).setOnItemClickListener(new SceneClickListener());
		((ListView) findViewById(R.id.profile_list)).setOnItemClickListener(new ProfileClickListener());
		refreshLists();
		// the monitor runs while it is enabled
		MonitorService.restartIfEnabled(this, false);
	}

	// shows the store's profiles, tasks and scenes by name, keeping the key (id or name) of each row
	void refreshLists()
	{
		for (int kind = 0; kind < listIds.length; kind++) {
			List<String> names = new ArrayList<>();
			List<Object> rowKeys = keys.get(kind);
			// Keys and names are rebuilt together so that position i in both refers to the same
			// item.
			rowKeys.clear();
			if (kind == PROFILES)
				for (Profile p : store.getProfiles()) {
					rowKeys.add(p.getId());
					// For example, an unnamed profile with id 5 that holds app and time contexts
					// shows as "5:" followed by the labels of those two contexts.
					StringBuilder row = new StringBuilder(p.hasName() ? p.getName() : String.valueOf(p.getId())).append(":");
					for (int slot = 0; slot < slotLabels.length; slot++)
						if (p.hasContext(slot))
							row.append(' ').append(getString(slotLabels[slot]));
					names.add(row.toString());
				}
			else if (kind == TASKS)
				for (String name : store.getTaskNames(-2, SortOrder.Alpha)) {
					// A task's row keeps its id, not its name, so clicks and deletions look it up
					// by id.
					rowKeys.add(store.getTask(name).getId());
					names.add(name);
				}
			else
				for (String name : store.getSceneNames()) {
					rowKeys.add(name);
					names.add(name);
				}
			((ListView) findViewById(listIds[kind])).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_NEW_PROFILE, 0, R.string.new_profile);
		menu.add(0, MENU_NEW_TASK, 0, R.string.new_task);
		menu.add(0, MENU_NEW_SCENE, 0, R.string.new_scene);
		menu.add(0, MENU_PROJECT_APP, 0, R.string.project_app_config);
		menu.add(0, MENU_IMPORT, 0, R.string.menu_import);
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
		menu.add(0, MENU_SEARCH, 0, R.string.menu_search);
		menu.add(0, MENU_HELP, 0, R.string.help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_PROJECT_APP) {
			showProjects();
			return true;
		}
		if (item.getItemId() == MENU_NEW_PROFILE) {
			askName(R.string.new_profile, "", new NameListener(PROFILES, null));
			return true;
		}
		if (item.getItemId() == MENU_IMPORT) {
			showImports();
			return true;
		}
		if (item.getItemId() == MENU_NEW_SCENE) {
			askName(R.string.new_scene, "", new NameListener(SCENES, null));
			return true;
		}
		// New task is the only remaining id handled here; anything else goes to the superclass,
		// and each handled item returns true.
		if (item.getItemId() == MENU_SETTINGS)
			startActivity(new Intent(this, Settings.class));
		else if (item.getItemId() == MENU_SEARCH)
			startActivity(new Intent(this, Search.class));
		else if (item.getItemId() == MENU_HELP)
			HTMLView.openInform(this, "index.html");
		else if (item.getItemId() != MENU_NEW_TASK)
			return super.onOptionsItemSelected(item);
		else
			askName(R.string.new_task, "", new NameListener(TASKS, null));
		return true;
	}

	// the projects, for the one to configure as an app, and a new one
	private void showProjects()
	{
		final List<Project> projects = store.getProjects();
		// One extra row at the end offers a new project, so a tap at index projects.size() starts
		// naming one.
		String[] names = new String[projects.size() + 1];
		for (int i = 0; i < projects.size(); i++)
			names[i] = projects.get(i).getName();
		names[projects.size()] = getString(R.string.new_project);
		new AlertDialog.Builder(this).setTitle(R.string.word_projects).setItems(names, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The position is passed on as the project's index in store.getProjects(), which
				// configureApp and the result use.
				if (which < projects.size())
					configureApp(which);
				else
					askName(R.string.new_project, "", new NameListener(PROJECTS, null));
			}
		}).show();
	}

	// a new project of the name, holding the tasks ticked
	private void makeProject(final String name)
	{
		final List<String> names = store.getTaskNames(-2, SortOrder.Alpha);
		// The ticked flags are parallel to names, and the dialog keeps them up to date as boxes
		// change.
		final boolean[] ticked = new boolean[names.size()];
		new AlertDialog.Builder(this).setTitle(name).setMultiChoiceItems(names.toArray(new String[0]), ticked,
			new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				ticked[which] = isChecked;
			}
		}).setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The project is made and saved only on OK; dismissing the dialog leaves the store
				// unchanged.
				Project project = new Project(name);
				for (int i = 0; i < ticked.length; i++)
					if (ticked[i])
						project.addTask(store.getTask(names.get(i)).getId());
				store.getProjects().add(project);
				store.save(Tasker.this);
			}
		}).show();
	}

	// the files shared to the app (IntentHandler puts them in the export folders), for one to import
	private void showImports()
	{
		final List<File> files = new ArrayList<>();
		for (File dir : new File[] { Task.getExportDir(), Profile.getExportDir(), Scene.getExportDir(), Project.getExportDir() }) {
			// listFiles gives null for a folder that is missing or unreadable, and that folder is
			// skipped.
			File[] found = dir.listFiles();
			if (found != null)
				files.addAll(Arrays.asList(found));
		}
		String[] names = new String[files.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = files.get(i).getName();
		new AlertDialog.Builder(this).setTitle(R.string.menu_import).setItems(names, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				importFile(files.get(which));
			}
		}).show();
	}

	// the file's task, profile, scene or project into the store, listed and kept; refused when it doesn't read as one
	void importFile(File file)
	{
		boolean taken;
		try {
			// The whole file is read into memory; a read error is treated as a refusal and gets
			// the same message.
			taken = store.importFile(file.getName(), Files.readAllBytes(file.toPath()));
		}
		catch (IOException e) {
			taken = false;
		}
		if (!taken) {
			Utils.showMessageText(this, getString(R.string.import_refused, file.getName()));
			return;
		}
		store.save(this);
		refreshLists();
		// An import can add any kind of item, so the monitor reloads all profiles.
		tellMonitor(PROFILES);
	}

	// opens the app configuration of the project at index, with the project and its tasks, profiles and scenes
	void configureApp(int index)
	{
		Intent intent = new Intent(this, KidConfig.class);
		intent.putExtra("d", ByteCodec.encode(store.getProjectStore(index).getBytes(0)));
		// The request code carries the project's index; for example, project 2 returns as 102, and
		// onActivityResult takes 100 off it.
		startActivityForResult(intent, REQUEST_APP_CONFIG + index);
	}

	private void askName(int titleId, String name, NameListener listener)
	{
		// A fresh EditText is made for each dialog and handed to the listener, which reads it when
		// OK is pressed; Cancel does nothing.
		listener.nameEdit = new EditText(this);
		listener.nameEdit.setText(name);
		new AlertDialog.Builder(this).setTitle(titleId).setView(listener.nameEdit)
			.setPositiveButton(R.string.button_label_ok, listener).setNegativeButton(R.string.button_label_cancel, null).show();
	}

	// opens the task editor on the stored task of the id, or on a new task of the name when id is -1
	void editTask(int id, String name)
	{
		editTask(id, name, REQUEST_EDIT_TASK);
	}

	private void editTask(int id, String name, int requestCode)
	{
		Intent intent = new Intent(this, MacroEdit.class);
		intent.putExtra("tid", id);
		intent.putExtra("amt", -1);
		if (name != null)
			intent.putExtra("name", name);
		// The request code decides what the result does: REQUEST_EDIT_TASK only refreshes the
		// lists, while REQUEST_PROFILE_TASK makes the returned task the profile's enter or exit
		// task.
		startActivityForResult(intent, requestCode);
	}

	// the scene editor on the scene of the name (a new one when the store has none)
	void editScene(String name)
	{
		startActivityForResult(new Intent(this, SceneEdit.class).putExtra("name", name), REQUEST_SCENE_EDIT);
	}

	// the task editor has stored the task ("taskidr") and written the store; SceneEdit put the scene
	// in the edit store: it is written out with the rest; KidConfig's result is the project's new app
	// configuration, kept with the project
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled editor changes nothing; a new profile left at that point is never saved,
		// because saveProfile is never reached.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_CONTEXT) {
			// A profile that already has an enter task, such as an existing one whose context was
			// edited, is saved at once; a new one goes on to choose its enter task.
			editedProfile.setContext(editedSlot, contextFrom(editedSlot, data));
			if (editedProfile.hasTask(0))
				saveProfile();
			else
				chooseTask(0);
			return;
		}
		if (requestCode == REQUEST_PROFILE_TASK) {
			setProfileTask(data.getIntExtra("taskidr", -1));
			return;
		}
		// For the other request codes the index comes out negative (a scene edit with code 3 gives
		// -97) and no project is touched.
		int index = requestCode - REQUEST_APP_CONFIG;
		if (index >= 0 && index < store.getProjects().size() && data != null)
			store.getProjects().get(index).setConfig(new EntityConfig(new BundleReader(data.getStringExtra("b"))));
		// The task editor has already written the store, so only the other results need saving
		// here.
		if (requestCode != REQUEST_EDIT_TASK)
			store.save(this);
		refreshLists();
	}

	// --- profiles: a new one gets its first context in that context's editor, then its enter task
	// and, if the user wants one, its exit task

	// a kind of context the profile has no slot taken for yet (a state: the first free of 4 to 6)
	private void chooseContext()
	{
		final List<Integer> slots = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		for (int first : editorSlots) {
			int slot = first;
			// Only the state kind steps on: if slots 4 and 5 are taken, the loop stops at 6. If 4,
			// 5 and 6 are all taken, it ends on 6, which is taken, so the state is not offered.
			while (first == 4 && slot < 6 && editedProfile.hasContext(slot))
				slot++;
			if (!editedProfile.hasContext(slot)) {
				slots.add(slot);
				labels.add(getString(slotLabels[slot]));
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.add_context).setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				editContext(slots.get(which));
			}
		}).show();
	}

	// the editor of the profile's context in the slot, with the context it holds there
	void editContext(int slot)
	{
		// The slot is remembered so that onActivityResult knows where the returned context goes.
		editedSlot = slot;
		ProfileContext context = editedProfile.getContext(slot);
		Intent intent;
		if (slot == 0) {
			// With no context yet, apps stays null and the app picker starts empty.
			AppSelection apps = null;
			if (context != null) {
				apps = new AppSelection();
				// Slot 0 always holds the AppMatcher that contextFrom builds, so the cast holds
				// for contexts made here.
				AppMatcher matcher = (AppMatcher) context;
				for (int i = 0; i < matcher.count(); i++)
					apps.add(matcher.getPackage(i), matcher.getClassName(i), "");
				apps.setApps(matcher.wantsForeground());
				apps.setServices(matcher.wantsServices());
			}
			intent = AppSelect.createIntent(false, false, true, false, false, true, null, apps);
		}
		else if (slot == 1)
			intent = TimeSelect.createIntent((AlarmHelper) context);
		else
			intent = new Intent(this, slot == 3 ? LocSelect.class : slot == 7 ? EventEdit.class : StateEdit.class);
		// Slots 0 and 1 pass their context through their own createIntent; the others get it
		// packed under "scntxt", which contextFrom reads back.
		if (context != null && slot > 1)
			intent.putExtra("scntxt", context.pack(0).toBundle());
		if (slot == 3) {
			// the other profiles' locations, drawn beside the edited one
			ArrayList<String> others = new ArrayList<>();
			// The edited profile is skipped by id, so its own location is not drawn twice.
			for (Profile p : store.getProfiles())
				if (p.getId() != editedProfile.getId() && p.getContext(3) != null)
					others.add(p.getContext(3).pack(0).toText(0));
			intent.putStringArrayListExtra("olcntxt", others);
		}
		startActivityForResult(intent, REQUEST_CONTEXT);
	}

	// the context an editor returned
	private static ProfileContext contextFrom(int slot, Intent data)
	{
		if (slot == 0) {
			// Each editor returns its result under its own key: "ssc" for apps, "sTsc" for time
			// and "scntxt" for the rest.
			AppSelection apps = new AppSelection(new BundleReader(data.getBundleExtra("ssc")));
			String[] packages = new String[apps.getCount()], classes = new String[apps.getCount()];
			for (int i = 0; i < packages.length; i++) {
				packages[i] = apps.getPackage(i);
				classes[i] = apps.getClassName(i);
			}
			return new AppMatcher(packages, classes, apps.isApps(), apps.isServices());
		}
		if (slot == 1)
			return new AlarmHelper(new BundleReader(data.getBundleExtra("sTsc")));
		BundleReader r = new BundleReader(data.getBundleExtra("scntxt"));
		// Slots 4 to 6 are states, read as ActionArgs; slot 7 is an event.
		return slot == 3 ? new LatLongUtil(r) : slot == 7 ? new ExtraSource(r) : new ActionArgs(r);
	}

	// the enter (0) or exit (1) task: a listed one or a new one; the exit task can be none
	void chooseTask(final int which)
	{
		taskWhich = which;
		final List<String> names = store.getTaskNames(-2, SortOrder.Alpha);
		// The rows are the task names, then a new task and, for the exit task only, none. With
		// three tasks, rows 0 to 2 pick a task, row 3 makes a new one, and row 4 means no exit
		// task.
		List<String> items = new ArrayList<>(names);
		items.add(getString(R.string.new_task));
		if (which == 1)
			items.add(getString(R.string.word_none));
		new AlertDialog.Builder(this).setTitle(which == 0 ? R.string.enter_task : R.string.exit_task)
			.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int pos)
			{
				if (pos < names.size())
					setProfileTask(store.getTask(names.get(pos)).getId());
				else if (pos == names.size())
					editTask(-1, editedProfile.getName(), REQUEST_PROFILE_TASK);
				else
					setProfileTask(-1);
			}
		}).show();
	}

	void setProfileTask(int taskId)
	{
		// taskWhich was set by chooseTask, so the id lands on the task that dialog was asked for.
		editedProfile.setTaskId(taskWhich, taskId);
		if (taskWhich == 0)
			chooseTask(1);
		else
			saveProfile();
	}

	private void saveProfile()
	{
		// The profile is first put into the store, and then the store is written out.
		store.save(editedProfile, -1);
		store.save(this);
		refreshLists();
		tellMonitor(PROFILES);
	}

	// renames the thing of a key, or makes a new profile, task or scene in its editor when the key is null
	void rename(int kind, Object key, String name)
	{
		if (key == null) {
			if (kind == PROFILES) {
				// The new profile exists only in editedProfile until saveProfile stores it;
				// abandoning the steps leaves the store as it was.
				editedProfile = new Profile(store.newProfileId(), name);
				chooseContext();
			}
			else if (kind == TASKS)
				editTask(-1, name);
			else if (kind == PROJECTS)
				makeProject(name);
			else
				editScene(name);
			return;
		}
		if (kind == TASKS) {
			Task task = store.getTask((Integer) key);
			task.setName(name);
			store.save(task, -1);
		}
		else if (kind == PROFILES)
			store.getProfile((Integer) key).setName(name);
		else {
			Scene scene = store.getScene((String) key);
			// Scenes are keyed by name, so the old name is deleted before the scene is saved under
			// the new one.
			store.deleteScene(scene.getName());
			scene.setName(name);
			store.save(scene, -1);
		}
		store.save(this);
		refreshLists();
		// A renamed profile makes the monitor reload all profiles; a renamed task or scene only
		// asks it to update.
		tellMonitor(kind);
	}

	// the running monitor takes the saved changes: profiles all anew (starting it while it is enabled),
	// tasks and scenes as they are
	private void tellMonitor(int kind)
	{
		if (kind == PROFILES) {
			MonitorService.requestReload(this, true);
			MonitorService.restartIfEnabled(this, false);
		}
		else
			MonitorService.requestUpdate(this);
	}

	void delete(int kind, Object key)
	{
		// The key's type follows the kind, an Integer id or a String scene name, as refreshLists
		// stored it.
		if (kind == TASKS)
			store.deleteTask((Integer) key);
		else if (kind == PROFILES)
			store.deleteProfile((Integer) key);
		else
			store.deleteScene((String) key);
		store.save(this);
		refreshLists();
		tellMonitor(kind);
	}

	// a click on a task opens it in the task editor
	private class TaskClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			editTask((Integer) keys.get(TASKS).get(position), null);
		}
	}

	// a long press on a row offers to rename or delete it
	private class ItemLongClickListener implements AdapterView.OnItemLongClickListener
	{
		private final int kind;

		ItemLongClickListener(int kind)
		{
			this.kind = kind;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			final Object key = keys.get(kind).get(position);
			// The title and the default rename text are the row's text; for a profile this is the
			// whole row, its id or name followed by its context labels.
			final String name = (String) parent.getItemAtPosition(position);
			String[] items = { getString(R.string.rename), getString(R.string.delete) };
			new AlertDialog.Builder(Tasker.this).setTitle(name).setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == 0)
						askName(R.string.rename, name, new NameListener(kind, key));
					else
						delete(kind, key);
				}
			}).show();
			return true;
		}
	}

	// takes the name typed in the name dialog
	private class NameListener implements DialogInterface.OnClickListener
	{
		private final int kind;
		private final Object key;
		EditText nameEdit;

		NameListener(int kind, Object key)
		{
			this.kind = kind;
			this.key = key;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The name is trimmed, and a blank entry is ignored, so nothing is made or renamed.
			String name = nameEdit.getText().toString().trim();
			if (name.length() > 0)
				rename(kind, key, name);
		}
	}

	// a tap on a scene opens it in the scene editor
	private class SceneClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			editScene((String) keys.get(SCENES).get(position));
		}
	}

	// a tap on a profile lists its contexts; a tap on one opens it in its editor, the last item adds one
	private class ProfileClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The tapped profile becomes the edited one, so editContext and chooseContext work on
			// it.
			editedProfile = store.getProfile((Integer) keys.get(PROFILES).get(position));
			final List<Integer> slots = new ArrayList<>();
			List<String> labels = new ArrayList<>();
			for (int slot = 0; slot < slotLabels.length; slot++)
				if (editedProfile.hasContext(slot) && slot != 2) {
					slots.add(slot);
					labels.add(getString(slotLabels[slot]));
				}
			labels.add(getString(R.string.add_context));
			new AlertDialog.Builder(Tasker.this).setTitle(editedProfile.getName())
				.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which < slots.size())
						editContext(slots.get(which));
					else
						chooseContext();
				}
			}).show();
		}
	}
}
