/*
 * Adapts the shared list of TaskAction items to a list view. Each row is built afresh as a
 * LinearLayout of a 32dp icon and a numbered label. The row position stored in the tags lets one
 * click listener tell rows apart.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the items of an ActionList: each row its position, the item's action name and label, and
 * its icon. The listener (a View.OnClickListener) gets the clicks on a row (view id R.id.layout) and
 * on its icon (R.id.icon); both views carry the row position as their tag.
 */
public class ActionListAdapter extends BaseAdapter
{
	private final Context context;
	private final List<TaskAction> items;
	private View.OnClickListener listener = null;

	ActionListAdapter(Context context, List<TaskAction> items, DragDropHelper dragHelper, AdapterMode mode)
	{
		this.context = context;
		this.items = items;
	}

	public void setListener(ListBuilderItemListener listener)
	{
		// Notifying rebuilds the visible rows so that they pick up the new listener.
		this.listener = listener;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is built on every call, whatever convertView holds, so each row always matches
		// the list at the time it is drawn.
		LinearLayout row = new LinearLayout(context);
		row.setId(R.id.layout);
		row.setTag(position);
		ImageView icon = new ImageView(context);
		icon.setId(R.id.icon);
		icon.setTag(position);
		TextView text = new TextView(context);
		// The icon's size on screen is 32dp converted to pixels, while the drawable is requested
		// at 64 by 64.
		row.addView(icon, new LinearLayout.LayoutParams(Utils.dpToPx(32), Utils.dpToPx(32)));
		row.addView(text);

		TaskAction item = items.get(position);
		// Numbering starts at 1: position 0 shows "1. ", and an item not yet edited (null) shows
		// "1. -".
		String label = (position + 1) + ". ";
		if (item == null)
			label += "-";
		else
		{
			label += ActionRegistry.getActionName(item.getCode());
			if (item.hasLabel())
				label += " (" + item.getLabel() + ")";
			int slot = ActionList.iconSlot(item) - 1;
			if (slot >= ActionRegistry.getArgCount(item.getCode()) && item.getArgType(slot) == 4 && !item.getImageArg(slot).isBlank())
			{
				Drawable d = item.getImageArg(slot).getDrawable(context, 64, 64);
				icon.setImageDrawable(d);
			}
		}
		text.setText(label);

		// Without a listener the rows and icons get no click handlers.
		if (listener != null)
		{
			row.setOnClickListener(listener);
			icon.setOnClickListener(listener);
		}
		return row;
	}
}
