/*
 * Wraps a caller-owned list of TaskAction items and edits it in place. It keeps at most one
 * ActionListAdapter over that same list, which refresh notifies after changes. addItem, remove and
 * move change the shared list without refreshing, so the caller must call refresh afterwards;
 * setAction and setIcon refresh themselves.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * The items of an action's list builder (codes 551, 157...): sub-actions edited in place in the
 * owning action's list, so they are packed with it. A new item is empty (null) until it is edited.
 * An item's icon is kept as the item's image arg after its own args.
 */
public class ActionList
{
	private final List<TaskAction> items;
	private final ListStyle style;
	private SelectionMode selectionMode = SelectionMode.None;
	private ActionListAdapter adapter = null;

	public ActionList(List<TaskAction> items, ListStyle style)
	{
		this.items = items;
		this.style = style;
	}

	public void setSelectionMode(SelectionMode mode)
	{
		selectionMode = mode;
	}

	public SelectionMode getSelectionMode()
	{
		return selectionMode;
	}

	public ActionListAdapter createAdapter(Context context, DragDropHelper dragHelper, AdapterMode mode, Object unused)
	{
		// Each call replaces the adapter that refresh notifies. The adapter is given the same list
		// object, so edits here show in it once it is notified.
		adapter = new ActionListAdapter(context, items, dragHelper, mode);
		return adapter;
	}

	// shows the items as they are now
	public void refresh()
	{
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void addItem()
	{
		items.add(null);
	}

	public void remove(int index)
	{
		items.remove(index);
	}

	// the item at from ends up at to
	public void move(int from, int to)
	{
		// Example: with items A B C, move(0, 2) removes A to leave B C, then inserts it at 2,
		// giving B C A.
		items.add(to, items.remove(from));
	}

	// the edited item back in its place; its names resolved against the store
	public void setAction(ProfileStore store, PackageManager pm, int index, TaskAction action, boolean forError)
	{
		action.resolveNames(pm, store, null, null);
		// An index outside the list, as for an item not yet in it, appends the action instead.
		if (index < 0 || index >= items.size())
			items.add(action);
		else
			items.set(index, action);
		refresh();
	}

	public void setIcon(PackageManager pm, int index, ArgImage icon)
	{
		TaskAction item = items.get(index);
		// An item that was never edited (null) has no args to hold an icon, so the call is
		// ignored.
		if (item == null)
			return;
		int slot = iconSlot(item);
		// A null icon clears the image arg instead of removing it, so the arg count, and with it
		// iconSlot, stay the same.
		if (icon == null)
			item.getImageArg(slot).clear();
		else
			item.setImageArg(slot, icon);
		refresh();
	}

	// the slot of an item's icon: its last arg when that is an image set here, else the next one
	static int iconSlot(TaskAction item)
	{
		int count = item.getArgCount();
		// Example: a code with 3 args in the registry holding 4 args gives slot 3; holding only 3
		// args also gives slot 3, the next one to be set.
		return count > ActionRegistry.getArgCount(item.getCode()) ? count - 1 : count;
	}
}
