/*
 * Builds a two-level picker: the constructor groups every registered and plugin action code under
 * its ActionRegistry category, and one ListView then switches between the category list and a
 * single category's actions. The field category is -1 while the categories are shown and otherwise
 * holds the open category; onBackPressed and the click listener both branch on it. showActions
 * checks the row of currentCode, so setCurrentCode has to come before configureForEdit for the
 * current action to appear checked.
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
import java.util.TreeMap;

/**
 * Picks the type of an action: first its category, then the action of that category (from the
 * ActionRegistry registry; the installed plugin actions in a category of their own). The dialog
 * dismisses itself on the pick; getSelectedCode() then gives the picked code, -1 when none was
 * picked.
 */
public class ActionTypeDialog extends Dialog
{
	private final Activity activity;
	private final ListView list;
	/**
	 * The TreeMap keeps category keys ascending, which fixes the order in which categories are
	 * listed.
	 */
	private final TreeMap<Integer, List<Integer>> codesByCategory = new TreeMap<>();
	/**
	 * Filled from the same list as the adapter rows, so a clicked position indexes straight into
	 * it.
	 */
	private final List<Integer> shownCodes = new ArrayList<>();
	private List<Integer> categories = new ArrayList<>();
	private int category = -1;
	private int currentCode = -1;
	private int selectedCode = -1;

	public ActionTypeDialog(Activity activity)
	{
		super(activity);
		this.activity = activity;
		// Called before getPlugins below, which supplies the plugin action codes.
		CodeNames.refresh(activity.getPackageManager());
		List<Integer> codes = new ArrayList<>();
		for (String name : ActionRegistry.getActionNames())
			codes.add(ActionRegistry.codeFromName(name));
		codes.addAll(CodeNames.getPlugins(CodeType.Action).keySet());
		for (int code : codes)
		{
			int cat = ActionRegistry.getCategory(code);
			// A category's list is created the first time one of its codes turns up; a code met
			// twice is added twice.
			if (!codesByCategory.containsKey(cat))
				codesByCategory.put(cat, new ArrayList<Integer>());
			codesByCategory.get(cat).add(code);
		}
		// A copy of the keys in ascending order; a row position in the category list is an index
		// into this list.
		categories = new ArrayList<>(codesByCategory.keySet());
		list = new ListView(activity);
		list.setOnItemClickListener(new ItemClickListener());
		setContentView(list);
	}

	// a new action (categories first) or a change of type; runMode: the action will run at once
	public void configure(boolean isNew, boolean runMode)
	{
		showCategories();
	}

	public void setCurrentCode(int code)
	{
		currentCode = code;
	}

	// opens at the action list of the category the current action is in
	public void configureForEdit(boolean isNew, boolean runMode, int category)
	{
		if (codesByCategory.containsKey(category))
			showActions(category);
		else
			showCategories();
	}

	public int getSelectedCode()
	{
		return selectedCode;
	}

	private void showCategories()
	{
		// Resetting to -1 is what makes the next click open a category and the back key close the
		// dialog.
		category = -1;
		List<String> labels = new ArrayList<>();
		for (int cat : categories)
			labels.add(StringResources.getString(activity, cat));
		setTitle(R.string.action_category);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
	}

	private void showActions(int cat)
	{
		category = cat;
		shownCodes.clear();
		shownCodes.addAll(codesByCategory.get(cat));
		List<String> labels = new ArrayList<>();
		for (int code : shownCodes)
			labels.add(ActionRegistry.getActionName(code));
		setTitle(StringResources.getString(activity, cat));
		// The single-choice layout and choice mode let the current action show as checked.
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, labels));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The current action is checked only when it belongs to this category; with no current
		// code (-1), no row is checked.
		if (shownCodes.contains(currentCode))
			list.setItemChecked(shownCodes.indexOf(currentCode), true);
	}

	@Override
	public void onBackPressed()
	{
		// back from an action list goes up to the categories
		if (category != -1)
			showCategories();
		else
			super.onBackPressed();
	}

	// a category opens its actions; an action is the pick
	private class ItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// While the categories are shown, the position indexes categories; otherwise it
			// indexes shownCodes.
			if (category == -1)
				showActions(categories.get(position));
			else
			{
				selectedCode = shownCodes.get(position);
				dismiss();
			}
		}
	}
}
