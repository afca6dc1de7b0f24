/*
 * Reads the query and the scope switches from Search in the constructor, on the main thread, and
 * inflates the Settings pages there to collect their labels. doInBackground then only matches text
 * against the filter and builds a flat list under a root result. Progress counts one step per
 * finished scope or Settings page. onPostExecute stores the root in Search.searchResults, clears
 * search.searchTask, closes the progress dialog and gives the result list a new SearchAdapter.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

// A search run in the background through the scopes the user chose, one progress step each (four for the
// features: the labels of Settings' four pages). The results go to Search.searchResults and its list.
public class SearchTask extends AsyncTask<Void, Integer, SearchResult>
{
	private final Activity activity;
	private final Search search;
	private final Context context;
	private final LineFilter filter;
	private final boolean userData, features, userGuide, faqs;
	private final List<List<String>> pageLabels = new ArrayList<>();
	private int progress = 0;

	public SearchTask(Activity activity, Search search)
	{
		this.activity = activity;
		this.search = search;
		context = activity.getApplicationContext();
		LineFilter f;
		try {
			// A bad regular expression shows its description and leaves the filter null.
			// doInBackground then returns an empty root.
			f = new LineFilter(Utils.getText(search.filterText), search.matchTypeSpinner.getSelectedItemPosition());
		}
		catch (PatternSyntaxException e) {
			Utils.showErrorText(activity, e.getDescription());
			f = null;
		}
		filter = f;
		userData = search.isUserDataChecked();
		features = search.isFeaturesChecked();
		userGuide = search.isUserGuideChecked();
		faqs = search.isFaqsChecked();
		// the pages are built here, on the main thread
		if (features)
			for (int page = 0; page < Settings.pageLayouts.length; page++) {
				// These views are inflated without a parent only to read their labels; they are
				// never shown.
				View v = activity.getLayoutInflater().inflate(Settings.pageLayouts[page], null);
				pageLabels.add(Settings.getPageLabels(activity, v));
			}
	}

	@Override
	protected SearchResult doInBackground(Void... unused)
	{
		// The root's type and title are never shown; only its children become rows.
		SearchResult root = new SearchResult(ResultType.UserGuide, "", true, null);
		if (filter == null)
			return root;
		List<SearchResult> found = new ArrayList<>();
		if (userData) {
			searchUserData(found);
			step();
		}
		// For example, with all four scopes and four pages, progress runs 1 for user data, 2 to 5
		// for the pages, then 6 and 7 for the guide and FAQs.
		if (features)
			for (int page = 0; page < pageLabels.size(); page++) {
				for (String label : pageLabels.get(page))
					if (filter.matches(label))
						found.add(new SearchResult(ResultType.Setting, label, false, String.valueOf(page)));
				step();
			}
		// Cancellation is checked only before the guide and FAQ scans, so the user data and
		// Settings scopes always run to their end.
		if (userGuide && !isCancelled()) {
			HTMLView.searchFiles(context, filter, null, ResultType.UserGuide, found);
			step();
		}
		if (faqs && !isCancelled()) {
			HTMLView.searchFiles(context, filter, "faqs", ResultType.FAQ, found);
			step();
		}
		// Results keep scope order: user data, settings, guide, then FAQs.
		for (SearchResult result : found)
			root.addChild(result);
		return root;
	}

	// the store's profiles, tasks (with their labelled actions) and scenes, and the global variables
	private void searchUserData(List<SearchResult> found)
	{
		ProfileStore store = ProfileStore.getInstance(context);
		for (Profile profile : store.getProfiles())
			if (profile.hasName() && filter.matches(profile.getName()))
				found.add(new SearchResult(ResultType.Profile, profile.getName(), false, null));
		for (Task task : store.getTasks(-2, SortOrder.Alpha)) {
			SearchResult taskResult = new SearchResult(ResultType.Task, task.getName(), false, null);
			for (TaskAction action : task.getActions())
				if (action.hasLabel() && filter.matches(action.getLabel()))
					taskResult.addChild(new SearchResult(ResultType.Action, action.getLabel(), false, null));
			// A task is listed when its name matches or when any of its labelled actions does.
			// Matching actions become its children and are shown indented.
			if (filter.matches(task.getName()) || !taskResult.getChildren().isEmpty())
				found.add(taskResult);
		}
		for (String name : store.getSceneNames())
			if (filter.matches(name))
				found.add(new SearchResult(ResultType.Scene, name, false, null));
		for (String name : VariableStore.getVariableNames(context, null)) {
			String value = VariableStore.getValue(context, name);
			// A variable matches on its name or its value, and the value becomes the row's text.
			if (filter.matches(name) || filter.matches(value)) {
				SearchResult result = new SearchResult(ResultType.Variable, name, false, null);
				result.text = value;
				found.add(result);
			}
		}
	}

	private void step()
	{
		// The counter is pre-incremented so the first finished scope reports 1.
		publishProgress(++progress);
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// If the dialog is already gone, the progress update is dropped.
		if (Search.progressDialog != null)
			Search.progressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(SearchResult root)
	{
		Search.searchResults = root;
		search.searchTask = null;
		Search.dismissProgress();
		// The results are stored in the static field even when the list is gone.
		if (search.resultList != null) {
			SearchAdapter adapter = new SearchAdapter(activity, root);
			search.resultList.setAdapter(adapter);
			search.resultList.setOnItemClickListener(adapter);
		}
	}
}
