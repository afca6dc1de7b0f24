/*
 * Collects the items and their optional icons, descriptions and colours through chained setters.
 * show then builds a vertical layout of an optional hint, an optional filter field and a ListView
 * inside an AlertDialog. Rows, an adapter over the builder's own fields, maps each visible row to
 * its item's index, so a tap reports that index however the filter has moved the rows. The rows
 * read the builder's fields as they draw, so the setters belong before show.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

// a dialog listing items to pick one from; the pick goes to the handler as a Message:
// what = index of the item as given (-1 for the "none" entry), obj = its label, arg1 = the title id,
// data = the builder's arguments
public class ChoiceDialogBuilder
{
	private final Handler handler;
	private final int titleId;
	private final String title;
	/**
	 * Copied into each Message, so later changes to it don't reach a pick already sent.
	 */
	private final Bundle arguments = new Bundle();

	/**
	 * Starts empty, so a builder shown without items lists only the none entry, if it was added.
	 */
	private List<String> labels = new ArrayList<String>();
	/**
	 * Icons, descriptions and colours are matched to items by index; when one of them is shorter,
	 * the remaining items go without it.
	 */
	private List<?> icons;
	private List<String> descriptions;
	private int[] colours;
	private int hintId = -1;
	private boolean withNone;
	private boolean withFilter;

	private ChoiceDialogBuilder(Handler handler, int titleId, String title)
	{
		this.handler = handler;
		this.titleId = titleId;
		this.title = title;
	}

	public static ChoiceDialogBuilder create(Activity activity, Handler handler, int titleId)
	{
		// The title string is read once here, and titleId is kept only to be returned as arg1.
		return new ChoiceDialogBuilder(handler, titleId, StringResources.getString(activity, titleId));
	}

	public static ChoiceDialogBuilder createTitled(Handler handler, String title)
	{
		// With a string title, arg1 of the picked Message is -1.
		return new ChoiceDialogBuilder(handler, -1, title);
	}

	public ChoiceDialogBuilder setItems(String[] items)
	{
		labels = new ArrayList<String>(Arrays.asList(items));
		return this;
	}

	public ChoiceDialogBuilder setItems(Collection items)
	{
		labels = new ArrayList<String>();
		for (Object item : items)
			labels.add(String.valueOf(item));
		return this;
	}

	// each icon is a Drawable, a drawable resource id (Integer) or an ArgImage
	public ChoiceDialogBuilder setItems(List items, List icons)
	{
		// items is a List, so this call resolves to the Collection overload.
		setItems(items);
		this.icons = icons;
		return this;
	}

	// a second, smaller line under each item
	public ChoiceDialogBuilder setDescriptions(String[] descriptions)
	{
		// Arrays.asList is a fixed-size view backed by the array, so later writes to that array
		// show in the rows.
		this.descriptions = Arrays.asList(descriptions);
		return this;
	}

	public ChoiceDialogBuilder setDescriptions(List descriptions)
	{
		this.descriptions = new ArrayList<String>();
		for (Object d : descriptions)
			this.descriptions.add(String.valueOf(d));
		return this;
	}

	// text colour of each item
	public ChoiceDialogBuilder setColours(int[] colours)
	{
		this.colours = colours;
		return this;
	}

	// a hidden text shown above the list
	public ChoiceDialogBuilder setHint(int strId)
	{
		hintId = strId;
		return this;
	}

	// an entry before the items for picking nothing
	public ChoiceDialogBuilder addNone()
	{
		withNone = true;
		return this;
	}

	// a field above the list that keeps only the items containing its text
	public ChoiceDialogBuilder enableFilter()
	{
		withFilter = true;
		return this;
	}

	public Bundle getArguments()
	{
		return arguments;
	}

	public AlertDialog show(final Activity activity)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (hintId != -1)
		{
			TextView hint = new TextView(activity);
			hint.setText(StringResources.getString(activity, hintId));
			layout.addView(hint);
		}

		// Made before the filter field so the field's watcher can refer to it.
		final Rows rows = new Rows(activity);
		if (withFilter)
		{
			EditText filter = new EditText(activity);
			filter.setSingleLine();
			filter.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s)
				{
					// Each edit rebuilds the shown rows from all the items.
					rows.filter(s.toString());
				}
			});
			layout.addView(filter);
		}

		ListView list = new ListView(activity);
		list.setAdapter(rows);
		layout.addView(list);

		final AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(title)
			.setView(layout)
			.create();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The id, not the position, is the item's index. Items a, b and c filtered by c
				// show one row at position 0 whose id is 2, so c is sent.
				int index = (int) id;
				// Message.obtain sets what to the index and obj to the label; the none row gives a
				// null label.
				Message m = Message.obtain(handler, index, index == -1 ? null : labels.get(index));
				m.arg1 = titleId;
				m.setData(new Bundle(arguments));
				m.sendToTarget();
				dialog.dismiss();
			}
		});

		// Showing a dialog over a finishing activity can fail, so in that case it is only built.
		// It is returned either way.
		if (!activity.isFinishing())
			dialog.show();
		return dialog;
	}

	// the rows shown: indexes into the items (-1 = none), narrowed by the filter
	private class Rows extends BaseAdapter
	{
		private final Context context;
		private final List<Integer> shown = new ArrayList<Integer>();

		Rows(Context context)
		{
			this.context = context;
			filter("");
		}

		void filter(String text)
		{
			shown.clear();
			// The none row appears only while the filter is empty.
			if (withNone && text.length() == 0)
				shown.add(-1);
			// Matching is a case-insensitive substring test, with both sides lower-cased in the
			// default locale. Empty text keeps every item.
			String lower = text.toLowerCase();
			for (int i = 0; i < labels.size(); i++)
				if (labels.get(i).toLowerCase().contains(lower))
					shown.add(i);
			notifyDataSetChanged();
		}

		public int getCount()
		{
			return shown.size();
		}

		public Object getItem(int position)
		{
			int i = shown.get(position);
			return i == -1 ? null : labels.get(i);
		}

		public long getItemId(int position)
		{
			// Returns the item's index, or -1 for the none row; onItemClick reads this value.
			return shown.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			int i = shown.get(position);
			int pad = Utils.dpToPx(12);

			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(pad, pad, pad, pad);

			// The none row, and any row past the end of the icons list, gets no icon.
			Drawable icon = i == -1 || icons == null || i >= icons.size() ? null : toDrawable(icons.get(i));
			if (icon != null)
			{
				ImageView image = new ImageView(context);
				image.setImageDrawable(icon);
				int size = Utils.dpToPx(32);
				row.addView(image, new LinearLayout.LayoutParams(size, size));
			}

			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			// The gap after the icon is added only when there is an icon.
			texts.setPadding(icon == null ? 0 : pad, 0, 0, 0);
			TextView label = new TextView(context);
			label.setTextAppearance(android.R.style.TextAppearance_Medium);
			label.setText(i == -1 ? "-" : labels.get(i));
			if (i != -1 && colours != null && i < colours.length)
				label.setTextColor(colours[i]);
			texts.addView(label);
			// An empty description adds no second line.
			if (i != -1 && descriptions != null && i < descriptions.size() && descriptions.get(i).length() > 0)
			{
				TextView description = new TextView(context);
				description.setTextAppearance(android.R.style.TextAppearance_Small);
				description.setText(descriptions.get(i));
				texts.addView(description);
			}
			row.addView(texts);
			return row;
		}

		private Drawable toDrawable(Object icon)
		{
			if (icon instanceof Drawable)
				return (Drawable) icon;
			if (icon instanceof Integer)
				return ((Integer) icon).intValue() == 0 ? null : context.getDrawable((Integer) icon);
			if (icon instanceof ArgImage)
			{
				// An ArgImage is drawn at the same 32 dp size as the icon view.
				int size = Utils.dpToPx(32);
				return ((ArgImage) icon).getDrawable(context, size, size);
			}
			return null;
		}
	}
}
