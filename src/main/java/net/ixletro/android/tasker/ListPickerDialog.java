/*
 * Collects items into three parallel lists that addItem keeps in step, and builds a single-choice
 * AlertDialog from them in show. ItemAdapter draws each row from those lists. ChoiceListener
 * closes the dialog and reports the chosen row's id and name to the listener. selectItem must come
 * before show, because the marked index is handed over when the dialog is built.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// A list of named items with icons, each known by an id, for the user to choose one from; the choice
// goes to its Listener.
public class ListPickerDialog
{
	// told the id and name of the chosen item
	public interface Listener
	{
		void onItemChosen(int id, String name);
	}

	private final Activity activity;
	private final View anchor;
	private final List<String> names = new ArrayList<>();
	private final List<ArgImage> icons = new ArrayList<>();
	private final List<Integer> ids = new ArrayList<>();
	private int selected = -1;
	private Listener listener;
	private TextUtils.TruncateAt ellipsize;

	public ListPickerDialog(Activity activity, View anchor)
	{
		this.activity = activity;
		this.anchor = anchor;
	}

	public void addItem(String name, ArgImage icon, int id, ItemPosition position)
	{
		// Top puts the item first and pushes the others down; any other position appends it.
		int index = position == ItemPosition.Top ? 0 : names.size();
		names.add(index, name);
		icons.add(index, icon);
		ids.add(index, id);
	}

	public int getItemCount()
	{
		return names.size();
	}

	// marks the item of the id as the current one (when there is one of that id)
	public void selectItem(int id, boolean select, boolean scrollTo)
	{
		// indexOf gives -1 when no item has the id, so an unknown id clears the mark rather than
		// keeping the old one. With duplicate ids, the first one wins.
		selected = select ? ids.indexOf(id) : -1;
	}

	public ListPickerDialog setListener(Listener listener)
	{
		this.listener = listener;
		return this;
	}

	public ListPickerDialog setEllipsize(TextUtils.TruncateAt ellipsize)
	{
		this.ellipsize = ellipsize;
		return this;
	}

	public AlertDialog show()
	{
		// selected is -1 when nothing is marked, which leaves every row unchecked.
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setSingleChoiceItems(new ItemAdapter(), selected, new ChoiceListener())
			.create();
		dialog.show();
		return dialog;
	}

	// a row: the item's icon and its name, cut as setEllipsize asked
	private class ItemAdapter extends ArrayAdapter<String>
	{
		ItemAdapter()
		{
			super(activity, android.R.layout.select_dialog_singlechoice, names);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView row = (TextView) super.getView(position, convertView, parent);
			row.setSingleLine(true);
			row.setEllipsize(ellipsize);
			// The text size is cut to an int before doubling. Example: 16.5 px text gives a 32 px
			// icon.
			int size = (int) row.getTextSize() * 2;
			ArgImage icon = icons.get(position);
			Drawable d = icon == null || icon.isBlank() ? null : icon.getDrawable(activity, size, size);
			// setCompoundDrawables draws nothing without bounds, so the drawable is sized here.
			if (d != null)
				d.setBounds(0, 0, size, size);
			// Passing a null drawable clears any icon left over from a reused row.
			row.setCompoundDrawables(d, null, null, null);
			return row;
		}
	}

	private class ChoiceListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			// which is the row index, the same in all three lists, so the id and name come from
			// the same item.
			if (listener != null)
				listener.onItemChosen(ids.get(which), names.get(which));
		}
	}
}
