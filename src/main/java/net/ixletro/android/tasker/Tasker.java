package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

// the app's main screen: the user's profiles, tasks and scenes
public class Tasker extends MyActivity
{
	private static final int MENU_NEW_TASK = 1;

	// the kinds of list, by position in listIds
	private static final int PROFILES = 0, TASKS = 1, SCENES = 2;
	private static final int[] listIds = { R.id.profile_list, R.id.task_list, R.id.scene_list };

	private ProfileStore store;
	private final List<List<Object>> keys = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasker);
		store = ProfileStore.getEditStore(this);
		for (int kind = 0; kind < listIds.length; kind++) {
			keys.add(new ArrayList<>());
			((ListView) findViewById(listIds[kind])).setOnItemLongClickListener(new ItemLongClickListener(kind));
		}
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
			rowKeys.clear();
			if (kind == PROFILES)
				for (Profile p : store.getProfiles()) {
					rowKeys.add(p.getId());
					names.add(p.hasName() ? p.getName() : String.valueOf(p.getId()));
				}
			else if (kind == TASKS)
				for (String name : store.getTaskNames(-2, SortOrder.Alpha)) {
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
		menu.add(0, MENU_NEW_TASK, 0, R.string.new_task);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != MENU_NEW_TASK)
			return super.onOptionsItemSelected(item);
		askName(R.string.new_task, "", new NameListener(TASKS, null));
		return true;
	}

	private void askName(int titleId, String name, NameListener listener)
	{
		listener.nameEdit = new EditText(this);
		listener.nameEdit.setText(name);
		new AlertDialog.Builder(this).setTitle(titleId).setView(listener.nameEdit)
			.setPositiveButton(R.string.button_label_ok, listener).setNegativeButton(R.string.button_label_cancel, null).show();
	}

	// renames the thing of a key, or makes a new task when the key is null
	void rename(int kind, Object key, String name)
	{
		if (kind == TASKS) {
			Task task = key == null ? new Task(new BundleReader()) : store.getTask((Integer) key);
			task.setName(name);
			store.save(task, -1);
		}
		else if (kind == PROFILES)
			store.getProfile((Integer) key).setName(name);
		else {
			Scene scene = store.getScene((String) key);
			store.deleteScene(scene.getName());
			scene.setName(name);
			store.save(scene, -1);
		}
		store.save(this);
		refreshLists();
		tellMonitor(kind);
	}

	// the running monitor takes the saved changes: profiles all anew, tasks and scenes as they are
	private void tellMonitor(int kind)
	{
		if (kind == PROFILES)
			MonitorService.requestReload(this, true);
		else
			MonitorService.requestUpdate(this);
	}

	void delete(int kind, Object key)
	{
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
			String name = nameEdit.getText().toString().trim();
			if (name.length() > 0)
				rename(kind, key, name);
		}
	}
}
