/*
 * Edits a copy of a task inside any host activity. setTask or createTask loads the copy,
 * refreshDisplay rebuilds the rows from it, and every change (action edit, move, delete, priority,
 * icon or selection) calls changed to send message 0 to the host's handler. Action editing is
 * asynchronous: the host must pass ActionEdit's result to handleActivityResult, where the returned
 * action replaces the one at its index or is appended. The copy reaches the store only through
 * finishEdit, after save has checked the name. destroy drops the handler and adapter when the host
 * goes away.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The task editor: a task's name, priority and icon, and its list of actions. An action is added
 * through ActionTypeDialog (category, then action) and edited in ActionEdit; a long press starts
 * selecting actions, which can then be moved, deleted or run alone. finishEdit puts the task in the
 * edit store. Used by MacroEdit, TaskerAppWidgetConfigure and SceneEditElement; the host passes its
 * onActivityResult on (isEditorRequest tells the editor's requests) and gets message 0 on its
 * handler whenever the task changes.
 */
public class MacroEditView extends LinearLayout
{
	/**
	 * Request codes used with the host activity's startActivityForResult. isEditorRequest lets the
	 * host route exactly these two back here.
	 */
	public static final int REQUEST_EDIT_ACTION = 1000;
	public static final int REQUEST_ICON = 1001;

	// setup flags
	public static final int FLAG_TYPED = 2, FLAG_NAME = 4, FLAG_ICON = 8;

	/**
	 * Ids of the items prepareMenu adds and handleOptionsItem switches on.
	 */
	static final int MENU_ADD = 1001, MENU_UP = 1002, MENU_DOWN = 1003, MENU_DELETE = 1004, MENU_HELP = 7777;

	private final Activity activity;
	private EditText nameEdit;
	private ImageView iconView;
	private Button priorityButton;
	private ListView actionList;

	/**
	 * The host's handler, told of every change. It is null before setup and after destroy, and
	 * then changes tell nobody.
	 */
	private Handler listener = null;
	private int flags = 0;
	private Task task = null;
	private int taskId = -1;
	/**
	 * Positions in the task's action list, in the order they were tapped; getSelection returns
	 * them sorted.
	 */
	private final List<Integer> selection = new ArrayList<>();
	boolean inSelMode = false;
	/**
	 * Run-state marks drawn by refreshDisplay; -1 marks no row.
	 */
	private int currentAction = -1, nextAction = -1;
	private boolean running = false, stepped = false;
	private int defaultIconResource = -1;
	/**
	 * Flags passed to ImageSelect when picking the task icon, until setTaskIconImageSelectFlags
	 * changes them.
	 */
	private int iconSelectFlags = 260;
	private ArrayList<String> variableNames = new ArrayList<>();
	private String sceneName = null;
	private ArrayList<String> sceneElements = null;
	private ActionTypeDialog typeDialog = null;

	public MacroEditView(Activity activity)
	{
		super(activity);
		this.activity = activity;
		init();
	}

	// inflated from a layout, in an activity
	public MacroEditView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The cast needs the context to be an Activity; any other context throws
		// ClassCastException here.
		this.activity = (Activity) context;
		init();
	}

	private void init()
	{
		setOrientation(VERTICAL);
		// Inflates the layout into this view itself, so the findViewById calls below search its
		// new children.
		LayoutInflater.from(activity).inflate(R.layout.macroedit, this, true);
		nameEdit = (EditText) findViewById(R.id.task_name);
		nameEdit.setHint(R.string.task_name_hint);
		iconView = (ImageView) findViewById(R.id.task_icon);
		iconView.setContentDescription(activity.getString(R.string.task_icon));
		iconView.setOnClickListener(new IconClickListener());
		priorityButton = (Button) findViewById(R.id.task_priority);
		priorityButton.setOnClickListener(new PriorityClickListener());
		actionList = (ListView) findViewById(R.id.action_list);
		actionList.setOnItemClickListener(new ActionClickListener());
		actionList.setOnItemLongClickListener(new ActionLongClickListener());
		findViewById(R.id.button_new).setOnClickListener(new AddClickListener());
	}

	public static boolean isEditorRequest(int requestCode)
	{
		return requestCode == REQUEST_EDIT_ACTION || requestCode == REQUEST_ICON;
	}

	// flags: 1 stop selected, 2 typed task, 4 name shown, 8 icon and priority shown
	public void setup(Activity host, Handler listener, int titleRes, int flags)
	{
		this.listener = listener;
		this.flags = flags;
		// Only visibility changes here. A hidden name box also means getTask leaves the name
		// untouched and save asks for no name.
		nameEdit.setVisibility((flags & FLAG_NAME) != 0 ? VISIBLE : GONE);
		iconView.setVisibility((flags & FLAG_ICON) != 0 ? VISIBLE : GONE);
		priorityButton.setVisibility((flags & FLAG_ICON) != 0 ? VISIBLE : GONE);
		// A titleRes of -1 keeps the hint set in init.
		if (titleRes != -1)
			nameEdit.setHint(StringResources.getString(activity, titleRes));
	}

	public boolean isTyped()
	{
		return (flags & FLAG_TYPED) != 0;
	}

	public void setDefaultIconResource(int resId)
	{
		defaultIconResource = resId;
	}

	public void setTaskIconImageSelectFlags(int flags)
	{
		iconSelectFlags = flags;
	}

	// the variable names handed to ActionEdit ("dvn")
	public void setRelevantVariableNames(ArrayList<String> names)
	{
		// null is replaced with an empty list, so the intent always carries a list under "dvn".
		variableNames = names == null ? new ArrayList<String>() : names;
	}

	// the scene whose element the task belongs to, handed to ActionEdit ("sc", "el")
	public void setEditingSceneData(String sceneName, ArrayList<String> elements)
	{
		this.sceneName = sceneName;
		this.sceneElements = elements;
	}

	// --- the task

	public void createTask(String name)
	{
		// A task built from an empty bundle starts with no actions. setTask with -1 then copies it
		// and takes the id from the task.
		Task t = new Task(new BundleReader());
		t.setName(name);
		setTask(t, -1);
	}

	public void createTypedTask(String name)
	{
		// The typed flag is set before the task is made, and it stays set for later tasks.
		flags |= FLAG_TYPED;
		createTask(name);
	}

	// a null task with an id edits the stored task of that id; a null task without one, a new task
	public void setTask(Task t, int id)
	{
		// Example: setTask(null, 5) loads task 5 from the edit store, and setTask(null, -1) starts
		// a blank task. If the store gives null for id 5, a blank task is used but taskId stays 5.
		if (t == null)
			t = id == -1 ? null : ProfileStore.getEditStore(activity).getTask(id);
		// The view always works on a copy, so edits reach the store only through finishEdit.
		task = t == null ? new Task(new BundleReader()) : t.copy();
		// An explicit id wins; otherwise the id comes from the task itself.
		taskId = id != -1 ? id : task.getId();
		nameEdit.setText(task.hasName() ? task.getName() : "");
		// clearSelection already redraws and notifies the host, so refreshDisplay below redraws a
		// second time.
		clearSelection();
		refreshDisplay();
	}

	// the edited task, with the name as typed
	public Task getTask()
	{
		if (task != null && nameEdit.getVisibility() == VISIBLE)
		{
			// The name is read only while the box is shown. Text that is empty or only spaces
			// becomes null, meaning no name.
			String name = nameEdit.getText().toString().trim();
			task.setName(name.length() == 0 ? null : name);
		}
		return task;
	}

	public int getNumActions()
	{
		return task == null ? 0 : task.getActionCount();
	}

	// the task's id in the store, -1 until finishEdit stored it
	public int getTaskId()
	{
		return taskId;
	}

	// checks the task before it is stored: a named task needs a name no other task has
	public boolean save(boolean allowNoName)
	{
		Task t = getTask();
		// An unnamed task passes when the name box is hidden or allowNoName is set.
		if (!t.hasName())
		{
			if (nameEdit.getVisibility() == VISIBLE && !allowNoName)
			{
				Utils.showWarning(activity, R.string.task_name_needed);
				return false;
			}
			return true;
		}
		Task other = ProfileStore.getEditStore(activity).getTask(t.getName());
		// Finding this same task under the name is fine; any other task with that name blocks the
		// save.
		if (other != null && other.getId() != taskId)
		{
			Utils.showWarning(activity, R.string.task_name_taken);
			return false;
		}
		return true;
	}

	// stores the task in the edit store (in project projectIndex, -1 none) and writes the store
	public void finishEdit(int projectIndex)
	{
		ProfileStore store = ProfileStore.getEditStore(activity);
		Task t = getTask();
		store.save(t, projectIndex);
		// The id is read back after storing, so a new task's taskId becomes the one the store
		// holds.
		taskId = t.getId();
		store.save(activity);
	}

	// --- selection

	// a selection is kept when selecting ends, for the run icons to run it alone
	public boolean hasSelection()
	{
		return !selection.isEmpty();
	}

	public List<Integer> getSelection()
	{
		List<Integer> sorted = new ArrayList<>(selection);
		// Sorted ascending, so moves and deletes can walk positions in a known order.
		Collections.sort(sorted);
		return sorted;
	}

	public void clearSelection()
	{
		selection.clear();
		inSelMode = false;
		refreshDisplay();
		changed();
	}

	// --- run state, as MacroEdit follows the task's run

	public void setCurrentAction(int index)
	{
		currentAction = index;
	}

	public void setNextAction(int index)
	{
		nextAction = index;
	}

	public void setRunState(boolean running, boolean stepped)
	{
		this.running = running;
		this.stepped = stepped;
	}

	// makes the action at index the first one shown
	public void setTopAction(int index)
	{
		actionList.setSelection(index);
	}

	public int getListScrollY()
	{
		View first = actionList.getChildAt(0);
		// Estimates the offset as if every row were as tall as the first one shown. Example: third
		// row first, rows 40 px high, top at -10 gives 2 * 40 + 10 = 90.
		return first == null ? 0 : actionList.getFirstVisiblePosition() * first.getHeight() - first.getTop();
	}

	public void refreshDisplay()
	{
		if (task == null)
			return;
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < task.getActionCount(); i++)
		{
			TaskAction action = task.getAction(i);
			// The current action shows "> " when running freely and "|| " when stepped; the next
			// action shows "-> ". If both point at one row, the current mark wins.
			String mark = i == currentAction ? (stepped ? "|| " : "> ") : i == nextAction ? "-> " : "";
			String row = mark + (i + 1) + ". " + ActionRegistry.getActionName(action.getCode());
			if (action.hasLabel())
				row += " (" + action.getLabel() + ")";
			rows.add(row);
		}
		actionList.setAdapter(new ActionRowAdapter(rows));
		priorityButton.setText(activity.getString(R.string.ppselect_text_priority) + " " + task.getPriority());
		// Icon order: the task's own icon drawn at 128 by 128, then the host's default resource,
		// then the theme's icon attribute.
		Drawable icon = task.getIcon().isBlank() ? null : task.getIcon().getDrawable(activity, 128, 128);
		if (icon != null)
			iconView.setImageDrawable(icon);
		else if (defaultIconResource != -1)
			iconView.setImageResource(defaultIconResource);
		else
			iconView.setImageDrawable(AttrUtil.getDrawable(activity, R.attr.iconIcon));
	}

	// --- actions

	// opens ActionEdit for a new action of the code, added at the end
	public void handleActionCode(int code)
	{
		Intent intent = newActionEditIntent(-1);
		// For a new action, "actionindex" carries the code, while "actioncode" carries the
		// position -1 (see newActionEditIntent).
		intent.putExtra("actionindex", code);
		activity.startActivityForResult(intent, REQUEST_EDIT_ACTION);
	}

	private void editAction(int index)
	{
		Intent intent = newActionEditIntent(index);
		// The action goes as a packed bundle under "aci", so ActionEdit works on a copy and the
		// task changes only when the result comes back.
		intent.putExtra("aci", task.getAction(index).pack(0).toBundle());
		activity.startActivityForResult(intent, REQUEST_EDIT_ACTION);
	}

	// "actioncode" is the action's position (-1 new), given back as "actionindex"
	private Intent newActionEditIntent(int index)
	{
		Intent intent = new Intent(activity, ActionEdit.class);
		intent.putExtra("actioncode", index);
		intent.putExtra("raf", "None");
		// "noa" is one more than the current action count.
		intent.putExtra("noa", task.getActionCount() + 1);
		intent.putExtra("dvn", variableNames);
		ArrayList<String> labels = new ArrayList<>();
		// The edited action's own label is left out, so "lbl" lists only the other actions'
		// labels.
		for (int i = 0; i < task.getActionCount(); i++)
			if (i != index && task.getAction(i).hasLabel())
				labels.add(task.getAction(i).getLabel());
		intent.putExtra("lbl", labels);
		// Scene data is added only after setEditingSceneData gave a scene name.
		if (sceneName != null)
		{
			intent.putExtra("sc", sceneName);
			intent.putExtra("el", sceneElements);
		}
		return intent;
	}

	private void showActionTypes()
	{
		typeDialog = new ActionTypeDialog(activity);
		typeDialog.configure(true, false);
		// The dismiss listener runs on every close, whether an action was picked or the dialog was
		// cancelled; getSelectedCode tells them apart.
		typeDialog.setOnDismissListener(new TypePickedListener(typeDialog));
		typeDialog.show();
	}

	// the results of ActionEdit (an action at a position, -1 a new one) and of the icon pick
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancel or missing data leaves the task as it was and sends no change message.
		if (resultCode != Activity.RESULT_OK || data == null)
			return;
		if (requestCode == REQUEST_EDIT_ACTION)
		{
			TaskAction action = new TaskAction(new BundleReader(data.getBundleExtra("actisss")));
			int index = data.getIntExtra("actionindex", -1);
			// Any index outside the action list, including -1 for a new action, appends. Otherwise
			// the returned action replaces the old one at the same position.
			if (index < 0 || index >= task.getActionCount())
				task.addAction(action);
			else
			{
				task.removeAction(index);
				task.insertAction(index, action);
			}
		}
		else if (requestCode == REQUEST_ICON)
		{
			ArgImage image = ImageSelect.getResult(data);
			// A pick that gives no image keeps the current icon, but the display and the host are
			// still refreshed.
			if (image != null)
				task.setIcon(image);
		}
		refreshDisplay();
		changed();
	}

	public void pickIcon()
	{
		activity.startActivityForResult(ImageSelect.getIntent(activity, iconSelectFlags), REQUEST_ICON);
	}

	private void moveSelected(int step)
	{
		List<Integer> sel = getSelection();
		// Moving down walks from the bottom, so the lowest selected action moves before the one
		// above it.
		if (step > 0)
			Collections.reverse(sel);
		List<Integer> moved = new ArrayList<>();
		for (int from : sel)
		{
			int to = from + step;
			// An action whose target lies outside the list stays where it is and keeps its place
			// in the new selection.
			if (to < 0 || to >= task.getActionCount() || (selection.contains(to) && !moved.contains(to)))
			{
				moved.add(from);
				continue;
			}
			task.moveAction(from, to);
			moved.add(to);
		}
		selection.clear();
		// The selection is rebuilt from where each action ended, so the moved actions stay
		// highlighted.
		selection.addAll(moved);
		refreshDisplay();
		changed();
	}

	private void deleteSelected()
	{
		List<Integer> sel = getSelection();
		// Removing from the highest position down keeps lower positions valid. Example: deleting
		// {1, 3} removes 3 first, then 1.
		for (int i = sel.size() - 1; i >= 0; i--)
			task.removeAction(sel.get(i));
		// Clearing afterwards also ends selection mode, redraws, and notifies the host.
		clearSelection();
	}

	private void changed()
	{
		// Message 0 carries no data, only the fact that something changed.
		if (listener != null)
			listener.sendEmptyMessage(0);
	}

	// --- menu and life cycle

	public void prepareMenu(Menu menu)
	{
		// Selection mode swaps the add item for move and delete items; help is always offered.
		if (inSelMode)
		{
			menu.add(Menu.NONE, MENU_UP, 0, R.string.move_up);
			menu.add(Menu.NONE, MENU_DOWN, 0, R.string.move_down);
			menu.add(Menu.NONE, MENU_DELETE, 0, R.string.delete);
		}
		else
			menu.add(Menu.NONE, MENU_ADD, 0, R.string.add_action);
		menu.add(Menu.NONE, MENU_HELP, 0, R.string.help);
	}

	public boolean handleOptionsItem(MenuItem item, String helpFile)
	{
		switch (item.getItemId())
		{
		case MENU_ADD: showActionTypes(); return true;
		case MENU_UP: moveSelected(-1); return true;
		case MENU_DOWN: moveSelected(1); return true;
		case MENU_DELETE: deleteSelected(); return true;
		// The help page shown is the one the host passes as helpFile.
		case MENU_HELP: HTMLView.launch(activity, helpFile, -1, HelpKind.Inform); return true;
		default: return false;
		}
	}

	public void pause()
	{
		// Closes the action type picker when the host pauses. Its dismiss listener still runs and
		// opens ActionEdit only if a code was already picked.
		if (typeDialog != null && typeDialog.isShowing())
			typeDialog.dismiss();
	}

	public void destroy()
	{
		pause();
		typeDialog = null;
		listener = null;
		// With the handler and adapter dropped, later changes tell nobody.
		actionList.setAdapter(null);
	}

	// --- listeners

	private class ActionRowAdapter extends ArrayAdapter<String>
	{
		ActionRowAdapter(List<String> rows)
		{
			super(activity, android.R.layout.simple_list_item_1, rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView row = (TextView) super.getView(position, convertView, parent);
			// Selected rows get the theme's header colour. 0, fully transparent, clears the colour
			// on reused rows.
			row.setBackgroundColor(selection.contains(position) ? AttrUtil.getColour(activity, R.attr.colourHeader) : 0);
			return row;
		}
	}

	// a click edits the action, or in selection mode selects or unselects it
	private class ActionClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (!inSelMode)
				editAction(position);
			else
			{
				// Integer.valueOf removes by value; remove(int) would remove by list position
				// instead.
				if (selection.contains(position))
					selection.remove(Integer.valueOf(position));
				else
					selection.add(position);
				// Unselecting the last action ends selection mode.
				if (selection.isEmpty())
					inSelMode = false;
				refreshDisplay();
				changed();
			}
		}
	}

	// a long press starts selecting, with this action, or ends it, keeping what is selected
	private class ActionLongClickListener implements AdapterView.OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// A long press toggles the mode. The pressed row joins the selection only when the
			// mode starts; ending the mode keeps the selection.
			inSelMode = !inSelMode;
			if (inSelMode && !selection.contains(position))
				selection.add(position);
			refreshDisplay();
			changed();
			// Returning true consumes the press, so no click follows it.
			return true;
		}
	}

	private class AddClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			showActionTypes();
		}
	}

	private class IconClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pickIcon();
		}
	}

	private class PriorityClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			ValueSelector selector = new ValueSelector(activity);
			// Priority is offered from 0 to 50, starting at the current value.
			selector.createDialog(R.string.ppselect_text_priority, task.getPriority(), 0, 50, new PriorityListener()).show();
		}
	}

	private class PriorityListener implements ValueSelector.Listener
	{
		@Override
		public void onValueSelected(int value)
		{
			task.setPriority(value);
			refreshDisplay();
			changed();
		}
	}

	// the picked type opens ActionEdit for a new action of it
	private class TypePickedListener implements DialogInterface.OnDismissListener
	{
		private final ActionTypeDialog dialog;

		TypePickedListener(ActionTypeDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onDismiss(DialogInterface d)
		{
			// The field is cleared first, so pause and destroy no longer see a closed dialog. A
			// code of -1 means nothing was picked.
			typeDialog = null;
			if (dialog.getSelectedCode() != -1)
				handleActionCode(dialog.getSelectedCode());
		}
	}
}
