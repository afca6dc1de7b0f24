/*
 * A dialog built around one ListView whose adapter is refilled as the user moves through it. The
 * event picker first shows categories (shownCategories, with shownCodes null), and a tap on one
 * refills the list with that category's codes. The state picker starts with every state code. A
 * tap on a code stores it in chosen and dismisses the dialog, so callers read chosenId once the
 * dialog is gone.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog where the user picks the code of an event (by category) or of a state (one list).
 * Picking a code dismisses it; chosenId is then the code, -1 when it was left without a choice.
 */
public class EventTypePopup extends Dialog
{
	private final boolean states;
	private final ListView list;
	private final ArrayAdapter<String> adapter;
	// the codes the list shows, or null while it shows the categories
	private List<Integer> shownCodes = null;
	private List<Integer> shownCategories = null;
	private int currentType = -1;
	private int chosen = -1;

	// an event picker
	public EventTypePopup(Activity activity)
	{
		this(activity, false);
	}

	// a state picker when states is true
	public EventTypePopup(Activity activity, boolean states)
	{
		super(activity);
		this.states = states;
		list = new ListView(activity);
		adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A null shownCodes is what marks the rows as categories, so this tap opens a
				// category rather than choosing a code.
				if (shownCodes == null)
					showCategory(false, shownCategories.get(position));
				else {
					chosen = shownCodes.get(position);
					dismiss();
				}
			}
		});
		// The constructor fills the list at once: every state for a state picker, the categories
		// for an event picker.
		setContentView(list);
		if (states)
			showCategory(true, -1);
		else
			setNew(true);
	}

	// the code being edited, which the list marks
	public void setCurrentType(int code)
	{
		currentType = code;
		list.setItemChecked(shownCodes == null ? -1 : shownCodes.indexOf(code), true);
	}

	// a new context: the event picker starts with the categories
	public void setNew(boolean isNew)
	{
		// A state picker never shows categories, so it ignores this call.
		if (isNew && !states) {
			shownCodes = null;
			shownCategories = ButtonTypes.getCategories();
			adapter.clear();
			for (int category : shownCategories)
				adapter.add(ButtonTypes.getCategoryName(category));
			setTitle(StringResources.getString(getContext(), 275));
		}
	}

	// the codes of a category, or with all (or a state picker) every code
	public void showCategory(boolean all, int category)
	{
		// State codes come from ArgHelper and event codes from ButtonTypes, where -1 asks for
		// every category when all is set.
		shownCodes = states ? ArgHelper.getCodes() : ButtonTypes.getCodes(all ? -1 : category);
		adapter.clear();
		for (int code : shownCodes)
			adapter.add(states ? ArgHelper.getName(code) : ButtonTypes.getName(code));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Marks the code being edited when the new list holds it.
		list.setItemChecked(shownCodes.indexOf(currentType), true);
		if (!states && !all)
			setTitle(ButtonTypes.getCategoryName(category));
	}

	public int chosenId()
	{
		return chosen;
	}
}
