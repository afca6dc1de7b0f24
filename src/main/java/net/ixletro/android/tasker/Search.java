/*
 * Runs a text search over up to four scopes (user data, features, user guide, FAQs) and shows the
 * hits in a list. The filter text, match type and scope toggles are saved to preferences as they
 * change and read back by initViews. startSearch sizes a static progress dialog and starts a
 * SearchTask, and results pass through the static volatile searchResults, which takeResults hands
 * out once. Leaving through finishSearch(true) saves the list position and size. The next onCreate
 * sees this saved state, reruns the search, and restoreLastPosition scrolls back if the list size
 * matches.
 */
package net.ixletro.android.tasker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

public class Search extends MyActivity {

    // SearchScope ordinal -> toggle title string id
    private static final int[] toggleTitleIds = new int[] {
		    R.string.bl_user_data,
		    R.string.bl_features,
		    R.string.userguide,
		    R.string.bl_faqs
	};
	/**
	 * All four scope arrays are indexed by SearchScope ordinal and must follow the enum's
	 * declaration order. A new scope needs an entry in each of them.
	 */
	private static final int[] toggleViewIds = new int[] {
        R.id.userdata_toggle,
        R.id.features_toggle,
        R.id.userguide_toggle,
	    R.id.faq_toggle
    };

    // SearchScope ordinal -> preference key name
    static final String[] togglePrefKeys = new String[] {
	    "searchUserdata",
	    "searchFeatures",
	    "searchUserguide",
	    "searchFAQs"
    };
    // SearchScope ordinal -> preference default
    private static final boolean[] toggleDefaults = new boolean[] {
	    true,
	    true,
	    false,
	    false
    };

	EditText filterText;
	/**
	 * Sized from the enum, filled by initViews, and set to null in onDestroy, so the toggle
	 * accessors only work between those two points.
	 */
	ToggleButton[] toggleButtons = new ToggleButton[SearchScope.values().length];
	Spinner matchTypeSpinner;
	ListView resultList;
	private ImageButton searchButton;
	
	SearchTask searchTask = null;

	/**
	 * Volatile, so a value written on another thread is visible to takeResults.
	 */
	public volatile static SearchResult searchResults = null;
    static ProgressDialog progressDialog = null;

	/**
	 * Returns the current results and clears the field, so a second call returns null until a new
	 * search stores results.
	 */
	public static SearchResult takeResults() {
		SearchResult retval = searchResults;
		searchResults = null;
		return retval;		
	}

    /**
     * A position of -1 means no search was finished successfully, and onCreate uses this to decide
     * whether to rerun the search.
     */
    public static void clearLastSearch(Context c) {
        saveSearchState(c, -1, 0);
    }

    private static void saveSearchState(Context c, int lastPos, int lastCount) {
        SharedPreferences.Editor editor = Utils.getSearchPrefs(c).edit();
        editor.putInt("searchLast", lastPos);
        editor.putInt("searchLastCount", lastCount);
        editor.commit();
    }

    /**
     * The first visible row and the row count are both saved, so restoreLastPosition scrolls back
     * only when the rerun search yields the same number of rows.
     */
    private void finishSearch(boolean lastSearchOK) {
        if (lastSearchOK) {
            int pos = resultList.getFirstVisiblePosition();
            int count = resultList.getCount();
            saveSearchState(this, pos, count);
        } else
            clearLastSearch(this);

        finish();
    }

	public static void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

    private void updateToggleStates() {
        updateSearchButton();

        boolean guideAvailable = HTMLView.isGuideAvailable(this);

        // The buttons are null until initViews has run.
        if (toggleButtons[0] != null) {
	        // FAQs are offered only when the guide is available and the language is "en". When the
	        // guide is missing, showFAQs is false, so both toggles end up disabled and unchecked.
	        boolean showFAQs = guideAvailable &&
			        LocaleUtil.getLanguage(Utils.getPrefs(this)).equals("en");

            toggleButtons[SearchScope.FAQs.ordinal()].setEnabled(showFAQs);
            toggleButtons[SearchScope.UserGuide.ordinal()].setEnabled(guideAvailable);

            if (!guideAvailable) {
                toggleButtons[SearchScope.FAQs.ordinal()].setChecked(showFAQs);
                toggleButtons[SearchScope.UserGuide.ordinal()].setChecked(false);
            }
        }
    }
	
	/**
	 * The button is enabled only when the filter has at least 3 characters: "ab" leaves it
	 * disabled, while "abc" enables it.
	 */
	final void updateSearchButton() {
		if (searchButton != null)
			searchButton.setEnabled(Utils.getText(filterText).length() >= 3);
	}
	
	private void initViews() {
        SharedPreferences prefs = Utils.getPrefs(this);

		resultList = (ListView)findViewById(R.id.results);
		
		matchTypeSpinner = (Spinner)findViewById(R.id.match_type);
		ArrayAdapter<String> matchTypeAdapter = Utils.makeStringAdapter(this,
				StringResources.getStrings(getResources(), new int[] {
								R.string.bl_starts_with,
								R.string.bl_contains,
								R.string.bl_matches_regex
						}));
		matchTypeSpinner.setAdapter(matchTypeAdapter);
		matchTypeSpinner.setOnItemSelectedListener(new MatchTypeSelectListener(this));
        // Restores the saved match type and falls back to SearchDefaults.DEFAULT_MATCH_TYPE when
        // none was saved.
        matchTypeSpinner.setSelection(prefs.getInt("searchMatchType", SearchDefaults.DEFAULT_MATCH_TYPE), false);

		filterText = (EditText)findViewById(R.id.filter_text);
		filterText.addTextChangedListener(new FilterTextWatcher(this));
		filterText.setOnEditorActionListener(new FilterEditorActionListener(this));

        filterText.setText(prefs.getString("searchFilterText", ""));
        // Selecting all of the restored text lets new typing replace it.
        filterText.selectAll();

        for (SearchScope scope : SearchScope.values()) {
            int scopeIndex = scope.ordinal();
            // When a toggle was never saved, user data and features start checked and the user
            // guide and FAQs start unchecked.
            boolean checked = prefs.getBoolean(togglePrefKeys[scopeIndex], toggleDefaults[scopeIndex]);

            toggleButtons[scopeIndex] = (ToggleButton)findViewById(toggleViewIds[scopeIndex]);
            String title = StringResources.getString(this, toggleTitleIds[scopeIndex]);
            // On and off use the same title, so only the checked state shows the difference.
            toggleButtons[scopeIndex].setTextOn(title);
            toggleButtons[scopeIndex].setTextOff(title);
            toggleButtons[scopeIndex].setChecked(checked);
            toggleButtons[scopeIndex].setOnClickListener(new ToggleClickListener(this, scopeIndex));
        }

		Utils.setViewText(this, R.id.title, R.string.bl_search);
	}
	
	/**
	 * Both steps are guarded by null checks, so this can be called when no search is running. The
	 * task is cancelled with interruption allowed.
	 */
	final void cancelSearch(){
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		dismissProgress();
	}
	
	/**
	 * Stale results are cleared both in the static field and in the adapter. The progress maximum
	 * counts one unit each for the user guide, FAQs and user data, plus one per entry in
	 * Settings.pageLayouts for features. For example, all scopes on with 5 page layouts gives 8.
	 */
	final void startSearch() {
		cancelSearch();
		
		searchResults = null;		
		SearchAdapter searchAdapter = (SearchAdapter)resultList.getAdapter();
		if (searchAdapter != null) 
			searchAdapter.clearResults();		

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		int maxProgress = 0;
		if (isUserGuideChecked())
			maxProgress++;
		if (isFaqsChecked())
			maxProgress++;
        if (isFeaturesChecked())
            maxProgress += Settings.pageLayouts.length;
        if (isUserDataChecked())
			maxProgress++;
		
		progressDialog.setMax(maxProgress);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		progressDialog.show();
		
		searchTask = new SearchTask(this, this);		
		searchTask.execute();
	}

	// scroll back to the saved position if the result list still has the saved size
	final void restoreLastPosition() {
		int lastPos = Utils.getSearchPrefs(this).getInt("searchLast", -1);
		int lastCount = Utils.getSearchPrefs(this).getInt("searchLastCount", 0);
		// For example, with a saved position of 12 and a count of 40, the list scrolls to row 12
		// only if it again holds 40 rows. Otherwise it stays at the top.
		if (lastPos != -1 && lastCount == resultList.getCount())
			resultList.setSelection(lastPos);
	}

	final boolean isFeaturesChecked() {
		return toggleButtons[SearchScope.Features.ordinal()].isChecked();
	}
	final boolean isUserDataChecked() {
		return toggleButtons[SearchScope.UserData.ordinal()].isChecked();
	}
	final boolean isUserGuideChecked() {
		return toggleButtons[SearchScope.UserGuide.ordinal()].isChecked();
	}
	final boolean isFaqsChecked() {
		return toggleButtons[SearchScope.FAQs.ordinal()].isChecked();
	}

	@Override
    public void onBackPressed() {
        // Back counts as an unfinished search and clears the saved state, so the next launch does
        // not rerun the search.
        finishSearch(false);
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The text, spinner position and adapter are captured before the layout is rebuilt,
		// because initViews replaces the views and reloads their values from preferences. The
		// captured values are then applied over those.
		String filter = filterText.getText().toString();
		int spinnerPos = matchTypeSpinner.getSelectedItemPosition();
		
		SearchAdapter searchAdapter = (SearchAdapter)resultList.getAdapter();
		
		setContentView(R.layout.search);
		initViews();
		
		filterText.setText(filter);
		matchTypeSpinner.setSelection(spinnerPos, false);
        updateToggleStates();

		if (searchAdapter != null) 
			resultList.setAdapter(searchAdapter);		
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result stays CANCELED unless something else sets it.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.search);

        initViews();
        updateToggleStates();

		ActionBarUtil.setup(this, true);
        setTitle(StringResources.getString(this, R.string.bl_search));

        // A saved position other than -1 exists only after finishSearch(true). In that case the
        // search reruns at once, with focus on the results and the filter made non-focusable.
        boolean lastSearchFinishedOK = Utils.getSearchPrefs(this).getInt("searchLast", -1) != -1;

        if (lastSearchFinishedOK) {
            resultList.requestFocus();
            filterText.setFocusable(false);

            startSearch();
        }
	}
	
    @Override
	public void onDestroy() {
    	super.onDestroy();
    	
    	searchButton = null;
    	filterText = null;
    	searchTask = null;
    	resultList = null;
    	// The static fields are cleared as well, because the progress dialog holds this activity
    	// as its context.
    	searchResults = null;
    	progressDialog = null;
        toggleButtons = null;
        matchTypeSpinner = null;
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home leaves without saving the list position. Item 1 is the search item added in
        // onPrepareOptionsMenu and reruns the search. Every item is reported as handled.
        switch (item.getItemId()) {
			case android.R.id.home:
                cancelSearch();
                finishSearch(false);
				break;

            case 1:
                cancelSearch();
                startSearch();
                break;
        }

        return true;
    }

    @Override
	public void onPause()
	{
		super.onPause();
        // A running search is cancelled, and the filter text is saved for initViews to read back
        // later.
        cancelSearch();

        Utils.getPrefs(this).edit()
                .putString("searchFilterText", Utils.getText(filterText))
                .commit();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is cleared first so that repeated preparing does not add a second search item.
        menu.clear();
        ActionBarUtil.addSearchItem(this, 1, menu);

        return true;
    }

	// the chosen match type is kept for the next search
	static class MatchTypeSelectListener implements AdapterView.OnItemSelectedListener {
		private final Search search;

		MatchTypeSelectListener(Search search) {
			this.search = search;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The stored value is the spinner index: 0 means starts with, 1 contains and 2 regex,
			// following the adapter order in initViews.
			Utils.getPrefs(search).edit().putInt("searchMatchType", position).commit();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	static class FilterTextWatcher implements TextWatcher {
		private final Search search;

		FilterTextWatcher(Search search) {
			this.search = search;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit re-checks the 3-character rule for the search button.
			search.updateSearchButton();
		}
	}

	// the keyboard's search / done key starts the search
	static class FilterEditorActionListener implements TextView.OnEditorActionListener {
		private final Search search;

		FilterEditorActionListener(Search search) {
			this.search = search;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Every editor action starts a search whatever its actionId, and returning true
			// consumes it.
			search.startSearch();
			return true;
		}
	}

	// a scope toggled on or off is kept for the next search
	static class ToggleClickListener implements View.OnClickListener {
		private final Search search;
		private final int scopeIndex;

		ToggleClickListener(Search search, int scopeIndex) {
			this.search = search;
			this.scopeIndex = scopeIndex;
		}

		@Override
		public void onClick(View v) {
			// Only user clicks are saved, because the setChecked calls in initViews and
			// updateToggleStates do not fire this listener.
			Utils.getPrefs(search).edit().putBoolean(togglePrefKeys[scopeIndex], ((ToggleButton) v).isChecked()).commit();
		}
	}

	static class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Search search;

		ProgressCancelListener(Search search) {
			this.search = search;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the progress dialog stops the running task through cancelSearch.
			search.cancelSearch();
		}
	}
}
