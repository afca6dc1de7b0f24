/*
 * Adapts a ListBuilderElement's items to ListView rows. Counts, labels, images and actions are
 * read from the element on demand; the adapter keeps no copy. Each row gets a LabelWatcher that
 * writes typed text back into the element. It also gets two RowClickListeners that pass image and
 * action taps to the one Listener given to setListener.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the element editor's list builder: per item its image, its label (edited in place)
 * and its action. A tap on the image or the action is passed to the listener.
 */
public class ListAdapter extends BaseAdapter
{
	// what the list builder does with a tap on a row's parts
	public interface Listener
	{
		void onImageClick(int index);

		void onActionClick(int index);
	}

	private final Context context;
	private final ListBuilderElement element;
	private Listener listener = null;

	public ListAdapter(Context context, ListBuilderElement element)
	{
		this.context = context;
		this.element = element;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getCount()
	{
		return element.getItemCount();
	}

	@Override
	public Object getItem(int position)
	{
		// An item is its label text and its id is its position, so ids change when items move.
		return element.getItemLabel(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Each call inflates a new row, so the watcher added below never ends up on a row showing
		// another item.
		View row = LayoutInflater.from(context).inflate(R.layout.list_builder_item, parent, false);
		ImageView image = (ImageView) row.findViewById(R.id.item_image);
		EditText label = (EditText) row.findViewById(R.id.item_label);
		TextView action = (TextView) row.findViewById(R.id.item_action);

		ArgImage argImage = element.getItemImage(position);
		// A blank image leaves the layout's own image in place. Other images are drawn at 48 by
		// 48.
		if (!argImage.isBlank())
			image.setImageDrawable(argImage.getDrawable(context, 48, 48));
		// The label is set before its watcher is added, so filling the row does not write back
		// into the element.
		label.setText(element.getItemLabel(position));
		label.addTextChangedListener(new LabelWatcher(element, position));
		TaskAction itemAction = element.getItemAction(position);
		// A row shows its action's numeric code, or "-" when the item has none.
		action.setText(itemAction == null ? "-" : String.valueOf(itemAction.getCode()));

		image.setOnClickListener(new RowClickListener(this, position, true));
		action.setOnClickListener(new RowClickListener(this, position, false));
		return row;
	}

	/**
	 * Passes a tap on a row's image or action to the listener.
	 */
	static class RowClickListener implements View.OnClickListener
	{
		private final ListAdapter adapter;
		private final int index;
		private final boolean image;

		RowClickListener(ListAdapter adapter, int index, boolean image)
		{
			this.adapter = adapter;
			this.index = index;
			this.image = image;
		}

		@Override
		public void onClick(View v)
		{
			// The listener is read at tap time, so one set after the rows were built still gets
			// the taps. With no listener, the tap is dropped.
			if (adapter.listener == null)
				return;
			if (image)
				adapter.listener.onImageClick(index);
			else
				adapter.listener.onActionClick(index);
		}
	}

	/**
	 * Keeps an item's label as the user types it.
	 */
	static class LabelWatcher implements TextWatcher
	{
		private final ListBuilderElement element;
		private final int index;

		LabelWatcher(ListBuilderElement element, int index)
		{
			this.element = element;
			this.index = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// The bounds check keeps a late text change, such as one from the row of an item just
			// removed, from writing past the end of the list.
			if (index < element.getItemCount())
				element.setItemLabel(index, s.toString());
		}
	}
}
