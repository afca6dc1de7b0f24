package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// a popup list under a view; the picked item's id goes to the handler as a Message (what = id, obj = label)
public class ItemListDialog
{
	private final Context context;
	private final View anchor;
	private final List<Integer> ids = new ArrayList<Integer>();
	private final List<String> labels = new ArrayList<String>();
	private final List<Integer> icons = new ArrayList<Integer>();
	private Handler handler;
	private int horizontalOffset;
	private boolean cancelable;
	private int selected = -1;
	private boolean scrollToSelected;

	public ItemListDialog(Context context, View anchor)
	{
		this.context = context;
		this.anchor = anchor;
	}

	// a hidden label and the icon of a theme attribute (0: none)
	public ItemListDialog addIconItem(int id, int labelId, int iconAttr)
	{
		return addLabelledItem(id, StringResources.getString(context, labelId), iconAttr);
	}

	public ItemListDialog addLabelledItem(int id, String label, int iconAttr)
	{
		ids.add(id);
		labels.add(label);
		icons.add(iconAttr == 0 ? 0 : AttrUtil.getResourceId(context, iconAttr));
		return this;
	}

	// an item at the top or the bottom of the list, whatever was added before it
	public ItemListDialog addItemAt(int id, int labelId, int iconAttr, PopupAnchor anchor)
	{
		return addAnchored(id, StringResources.getString(context, labelId), iconAttr, anchor);
	}

	public ItemListDialog addAnchoredItem(int id, int labelId, PopupAnchor anchor)
	{
		return addAnchored(id, StringResources.getString(context, labelId), 0, anchor);
	}

	private ItemListDialog addAnchored(int id, String label, int iconAttr, PopupAnchor anchor)
	{
		addLabelledItem(id, label, iconAttr);
		if (anchor == PopupAnchor.Top)
		{
			int last = ids.size() - 1;
			ids.add(0, ids.remove(last));
			labels.add(0, labels.remove(last));
			icons.add(0, icons.remove(last));
		}
		return this;
	}

	// an item whose id is its label's id
	public ItemListDialog addItemId(int labelId)
	{
		return addIconItem(labelId, labelId, 0);
	}

	// marks the item at pos, and brings it into view
	public ItemListDialog selectItem(int pos, boolean checked, boolean scroll)
	{
		selected = checked ? pos : -1;
		scrollToSelected = scroll;
		return this;
	}

	public ItemListDialog setHorizontalOffset(int offset)
	{
		horizontalOffset = offset;
		return this;
	}

	// a touch outside closes it without a pick
	public ItemListDialog setCancelable()
	{
		cancelable = true;
		return this;
	}

	public ItemListDialog setOnSelect(Handler handler)
	{
		this.handler = handler;
		return this;
	}

	public ItemListDialog setOnSelect(final ItemSelectListener listener)
	{
		return setOnSelect(new Handler(android.os.Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				listener.onItemSelected(msg.what);
			}
		});
	}

	public void show()
	{
		final ListPopupWindow popup = new ListPopupWindow(context);
		popup.setAnchorView(anchor);
		popup.setHorizontalOffset(horizontalOffset);
		popup.setModal(cancelable);
		popup.setContentWidth(Utils.dpToPx(240));
		popup.setAdapter(new Items());
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				popup.dismiss();
				if (handler != null)
					Message.obtain(handler, ids.get(position), labels.get(position)).sendToTarget();
			}
		});
		popup.show();
		ListView list = popup.getListView();
		if (selected != -1 && list != null)
		{
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setItemChecked(selected, true);
			if (scrollToSelected)
				popup.setSelection(selected);
		}
	}

	private class Items extends BaseAdapter
	{
		public int getCount()
		{
			return ids.size();
		}

		public Object getItem(int position)
		{
			return labels.get(position);
		}

		public long getItemId(int position)
		{
			return ids.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = new TextView(context);
			int pad = Utils.dpToPx(12);
			view.setPadding(pad, pad, pad, pad);
			view.setText(labels.get(position));
			int icon = icons.get(position);
			if (icon != 0)
			{
				Drawable d = context.getDrawable(icon);
				view.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				view.setCompoundDrawablePadding(pad);
			}
			return view;
		}
	}
}
