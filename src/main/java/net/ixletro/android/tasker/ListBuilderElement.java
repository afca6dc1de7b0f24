/*
 * Keeps the items in a list and saves each as a nested BundleReader under the repeated key "item".
 * The items are shown two ways: in the editor through the ListAdapter made by createAdapter, and
 * in a shown scene as a ListView of labels built by refresh. setItemImage and setItemAction end in
 * refreshItems, which updates both views. A pick in the shown list fires ItemSelected with the
 * label and a one-based position.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An element holding a list of items the user builds in the element editor's list-builder tab:
 * each item has a label, an image and an action that runs when it is picked.
 */
public class ListBuilderElement extends ElementData
{
	/**
	 * One item of the list.
	 */
	static class Item
	{
		String label = "";
		ArgImage image = new ArgImage();
		TaskAction action = null;
		boolean selected = false;

		Item()
		{
		}

		Item(BundleReader r)
		{
			label = r.getString("label");
			// A saved item without a label reads back as empty text, so getItemLabel never hands
			// out null.
			if (label == null)
				label = "";
			// Without "img" or "act" the defaults stay: a blank image and no action.
			if (r.has("img"))
				image = new ArgImage(r.getReader("img"));
			if (r.has("act"))
				action = new TaskAction(r.getReader("act"));
			selected = r.getBoolean("sel", false);
		}

		BundleReader pack(int flags)
		{
			return new BundleReader().put("label", label).put("img", image.pack(flags))
				.put("act", action == null ? null : action.pack(flags)).put("sel", selected);
		}
	}

	final List<Item> items = new ArrayList<>();
	private ListAdapter adapter = null;

	public ListBuilderElement(BundleReader r)
	{
		super(r);
		for (BundleReader i : r.getReaders("item"))
			items.add(new Item(i));
	}

	@Override
	public BundleReader pack(int flags)
	{
		List<BundleReader> packed = new ArrayList<>();
		for (Item i : items)
			packed.add(i.pack(flags));
		// Items are added in list order under one repeated key, on top of the fields that
		// ElementData packs.
		return super.pack(flags).putAll("item", packed);
	}

	public int getItemCount()
	{
		return items.size();
	}

	public String getItemLabel(int index)
	{
		return items.get(index).label;
	}

	public void setItemLabel(int index, String label)
	{
		items.get(index).label = label;
	}

	public ArgImage getItemImage(int index)
	{
		return items.get(index).image;
	}

	public TaskAction getItemAction(int index)
	{
		return items.get(index).action;
	}

	public int getSelectedCount()
	{
		int count = 0;
		for (Item i : items)
			if (i.selected)
				count++;
		return count;
	}

	// the item becomes the one selected
	public void select(int index)
	{
		for (Item i : items)
			i.selected = false;
		// Clearing every item first keeps at most one selected. An index out of range throws after
		// all items were already cleared.
		items.get(index).selected = true;
	}

	public void addItem()
	{
		items.add(new Item());
	}

	public void removeItem(int index)
	{
		items.remove(index);
	}

	public void moveItem(int from, int to)
	{
		// Removing first shifts later items down, so to counts in the shortened list. Example:
		// moving 0 to 2 in [a, b, c, d] gives [b, c, a, d].
		items.add(to, items.remove(from));
	}

	public void setItemImage(PackageManager pm, int index, ArgImage image)
	{
		items.get(index).image = image;
		refreshItems();
	}

	// the action run when the item is picked (replace: false adds it only where there is none)
	public void setItemAction(ProfileStore store, PackageManager pm, int index, TaskAction action, boolean replace)
	{
		// With replace false, an existing action is kept, so the new action only fills an item
		// that has none.
		if (replace || items.get(index).action == null)
			items.get(index).action = action;
		refreshItems();
	}

	// the adapter the list builder shows the items through
	public ListAdapter createAdapter(Context context, DragDropHelper helper, AdapterMode mode, Object extra)
	{
		// The adapter is kept so refreshItems can tell it of changes. Each call replaces the
		// previous adapter.
		adapter = new ListAdapter(context, this);
		return adapter;
	}

	// shows the items again, in the editor and in a shown scene
	public void refreshItems()
	{
		// Before createAdapter has run there is no adapter, and only the scene display is updated.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		refresh();
	}

	@Override
	View makeView(Context context)
	{
		return new ListView(context);
	}

	@Override
	void refresh()
	{
		// A new ArrayAdapter of labels is built each time. When the display is not a ListView,
		// only position runs.
		if (getDisplay() instanceof ListView) {
			List<String> labels = new ArrayList<>();
			for (Item i : items)
				labels.add(i.label);
			((ListView) getDisplay()).setAdapter(new ArrayAdapter<>(getDisplay().getContext(), android.R.layout.simple_list_item_1, labels));
		}
		position();
	}

	@Override
	void listen(View view)
	{
		((ListView) view).setOnItemClickListener(new ItemClickListener(this));
	}

	/**
	 * A pick of an item of the shown list: its action runs, and the event's task.
	 */
	static class ItemClickListener implements android.widget.AdapterView.OnItemClickListener
	{
		private final ListBuilderElement element;

		ItemClickListener(ListBuilderElement element)
		{
			this.element = element;
		}

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id)
		{
			// The list position is zero-based, so the event gets position + 1: the first item is
			// reported as "1".
			element.fireEvent(ElementEvent.ItemSelected, element.getItemLabel(position), String.valueOf(position + 1));
		}
	}
}
