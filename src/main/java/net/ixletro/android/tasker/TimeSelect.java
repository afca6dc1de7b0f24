/*
 * Lets the user edit a time condition made of an optional start, an optional end and an optional
 * repeat interval, then returns it packed in a bundle as the activity result. Row 0 is the start
 * and row 1 the end. Each row shows either a time picker or a variable name box, and whichever is
 * visible is itself the row's mode, which readInputs later reads. onCreate loads an AlarmHelper
 * from saved state or the launching intent under the key "sTsc", copies it into the widgets, and
 * only then sets initialized, so the checkbox listener ignores those first setChecked calls. Back
 * and the home item run readInputs, which validates the widgets and writes them into timeSpec, and
 * they finish only when it succeeds.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeSelect extends MyActivity implements CompoundButton.OnCheckedChangeListener {
	private ImageView dummyImage;
	private ImageView[] swapViews = new ImageView[2];
	private TimePicker[] timePickers = new TimePicker[2];
	EditText[] varTexts = new EditText[2];
	ViewGroup[] varLayouts = new ViewGroup[2];
	private TextView[] hintViews = new TextView[2];
	private View[] varSelectViews = new View[2];

	private CheckBox fromCheckBox, repeatCheckBox, toCheckBox;
	private Spinner repeatTypeSpinner;
	private EditText repeatValueText;
	private TextView everyLabel, fromLabel, toLabel;

	/**
	 * Holds the edited spec. It is assigned at the end of onCreate, then overwritten part by part
	 * by readInputs and packed by saveState. Valid parts are written even when another part fails,
	 * while a rejected part keeps its earlier value.
	 */
	private AlarmHelper timeSpec = null;
	/**
	 * Extra variable names passed in under "dvn". They are handed to VariableStore when the
	 * chooser list is built, and saved back under the same key.
	 */
	protected ArrayList variableNames = null;
	/**
	 * False while onCreate sets the checkboxes, so onCheckedChanged does nothing until the widgets
	 * and timeSpec are ready.
	 */
	private boolean initialized = false;

	/**
	 * Each id array pairs the start row at index 0 with the end row at index 1, matching the view
	 * arrays above.
	 */
	private static final int[] timeIds = new int[] { R.id.time_from,R.id.time_to };
	private static final int[] varIds = new int[] { R.id.var_from,R.id.var_to };
	private static final int[] hintIds = new int[] { R.id.from_hint,R.id.to_hint };
	private static final int[] varSelectIds = new int[] { R.id.var_select_from,R.id.var_select_to };
	private static final int[] varLayoutIds = new int[] { R.id.var_layout_from,R.id.var_layout_to };
	private static final int[] swapIds = new int[] { R.id.swap_from,R.id.swap_to };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBarUtil.setup(this, true).setTitle(StringResources.getString(this, 1612, new Object[0]));
		setContentView(R.layout.timeselect);

		// Both rows are wired the same way. The pickers follow the device's 12 or 24 hour setting,
		// and each row's variable button gets a HintClickListener for its index.
		for (int i = 0; i < 2; i++) {
			timePickers[i] = (TimePicker)findViewById(timeIds[i]);
			timePickers[i].setIs24HourView(DateFormat.is24HourFormat(this));
			varTexts[i] = (EditText)findViewById(varIds[i]);
			swapViews[i] = (ImageView)findViewById(swapIds[i]);
			varSelectViews[i] = findViewById(varSelectIds[i]);
			varLayouts[i] = (ViewGroup)findViewById(varLayoutIds[i]);
			hintViews[i] = (TextView)findViewById(hintIds[i]);

			varSelectViews[i].setOnClickListener(new HintClickListener(this, i));
		}

		repeatValueText = (EditText) findViewById(R.id.repeat_value_text);
		repeatTypeSpinner = (Spinner) findViewById(R.id.repeat_type_spinner);
		// Position 0 of this spinner stands for repeat type 1 and any other position for type 2,
		// as readInputs and the restore code below map it.
		repeatTypeSpinner.setAdapter(Utils.makeArrayAdapter(this, 28));

		fromCheckBox = (CheckBox) findViewById(R.id.checkbox_from);
		fromCheckBox.setOnCheckedChangeListener(this);

		repeatCheckBox = (CheckBox) findViewById(R.id.checkbox_repeat);
		repeatCheckBox.setOnCheckedChangeListener(this);

		everyLabel = (TextView)findViewById(R.id.label_every);
		fromLabel = (TextView)findViewById(R.id.label_from);
		toLabel = (TextView)findViewById(R.id.label_to);
		Utils.setViewText(this, R.id.from_hint, 1676);
		Utils.setViewText(this, R.id.to_hint, 1676);

		toCheckBox = (CheckBox) findViewById(R.id.checkbox_to);
		toCheckBox.setOnCheckedChangeListener(this);

		dummyImage = new ImageView(this);

		swapViews[0].setOnClickListener(new SwapFromClickListener(this));

		swapViews[1].setOnClickListener(new SwapToClickListener(this));

		// Saved instance state wins over the intent extras, so after recreation the activity shows
		// the user's edits rather than the values it was launched with. Both "dvn" and "sTsc" come
		// from whichever bundle is chosen.
		Bundle b = savedInstanceState;
		if (b == null)
			b = getIntent().getExtras();

		variableNames = (b != null && b.containsKey("dvn")) ? b.getStringArrayList("dvn") : new ArrayList(); 

		boolean restoredFromBundle = (b != null && b.containsKey("sTsc"));

		// Without a "sTsc" entry the spec is a fresh AlarmHelper with whatever defaults it holds.
		AlarmHelper ts = null;
		if (restoredFromBundle)
			ts = new AlarmHelper(new BundleReader(b.getBundle("sTsc")));

		if (ts == null)
			ts = new AlarmHelper();

		// These calls fire onCheckedChanged, but initialized is still false, so no picker seeding
		// or fades happen here. Row visibility is set once below, without animation.
		fromCheckBox.setChecked(ts.hasFrom());
		toCheckBox.setChecked(ts.hasTo());
		
		// A variable row only fills its text box and leaves the picker as it is; a time row sets
		// the picker only when that part exists.
		if (ts.fromIsVariable())
			Utils.setText(varTexts[0], ts.getFromVariable());
		else
			setPickerTime(0, ts.hasFrom(), ts.getFromHour(), ts.getFromMinute());

		if (ts.toIsVariable())
			Utils.setText(varTexts[1], ts.getToVariable());
		else
			setPickerTime(1, ts.hasTo(), ts.getToHour(), ts.getToMinute());
	
		if (ts.hasRepeat()) {
			repeatCheckBox.setChecked(true);
			// Repeat type 1 allows two digits, which matches its 1..12 range in readInputs. Other
			// types allow three.
			// With no repeat, the layout's limit of three digits holds.
			repeatValueText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(ts.getRepeatType()==1?2:3) });

			repeatValueText.setText(Integer.toString(ts.getRepeatValue()));
			// Inverse of the spinner mapping in readInputs: type 1 selects position 0, and every
			// other type selects position 1.
			repeatTypeSpinner.setSelection(ts.getRepeatType()==1?0:1);
		} else 
			repeatCheckBox.setChecked(false);

		setRepeatControlsVisible(ts.hasRepeat());

		updateLabels();
	        
		timeSpec = ts;  

		if (timeSpec.hasLabel())
			getActionBar().setSubtitle(timeSpec.getLabel());

		getPackageManager();
		// A row shows its picker when the part is a fixed time and its variable box when it is a
		// variable. animate is false so the first layout appears at once.
		updateRowVisibility(0, timeSpec.hasFrom(), !timeSpec.fromIsVariable(), false);
		updateRowVisibility(1, timeSpec.hasTo(), !timeSpec.toIsVariable(), false);

		initialized = true;
	}

	public void onDestroy() {
		super.onDestroy();

		dummyImage = null;
		hintViews = null;
		timePickers = null;
		varTexts = null;
		varSelectViews = null;
		varLayouts = null;

		fromCheckBox = null;
		repeatCheckBox = null;
		toCheckBox = null;
		repeatTypeSpinner = null;
		repeatValueText = null;
		everyLabel = null;
		fromLabel = null;
		toLabel = null;
		variableNames = null;

		timeSpec = null;
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		saveState(b);
		b.putStringArrayList("dvn", variableNames);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The menu is rebuilt from scratch on each prepare. The item ids added here (10, 1 and the
		// help ids 12 and 11) are the ones onOptionsItemSelected switches on.
		menu.clear();

		getPackageManager();
		ActionBarUtil.addItem(this, 10, menu, R.string.button_label_now, R.attr.iconTimeAB);

		ActionBarUtil.addCancelItem(this, 1, menu);

		Utils.addHelpMenuItems(this, menu, 12, 11);
		return true;	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Home saves and closes only if the inputs are valid. Item 1 closes with no result set.
		// Item 10 copies a new AlarmHelper's start and end times into both pickers without
		// touching the checkboxes or row modes.
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithResult();
			break;
		case 1:
			finish();
			break;
		case 10:
			AlarmHelper nowTS = new AlarmHelper();
			timePickers[0].setCurrentHour(nowTS.getFromHour());
			timePickers[0].setCurrentMinute(nowTS.getFromMinute());
			timePickers[1].setCurrentHour(nowTS.getToHour());
			timePickers[1].setCurrentMinute(nowTS.getToMinute());
			AppUtil.showTip(this, 0,726,1);
			updateLabels();
			break;	
		case 11:
			HTMLView.openInform(this, "index.html"); 
			break;	
		case 12:
			HTMLView.launch(this, "timecontext.html", -1, HelpKind.Inform);
			break;	
		}
		return true;
	}

	private void updateLabels() 
	{
		fromLabel.setText(R.string.timeselect_label_from_from);
		// The end label reads "until" when no start is set and "to" when one is.
		toLabel.setText(!fromCheckBox.isChecked() ? R.string.timeselect_label_to_until : R.string.timeselect_label_to_to);
	}

	private void clearPickerFocus(int picker) 
	{
		// Called just before a picker's hour and minute are read by readInputs or
		// onCheckedChanged.
		for (int i = 0; i < 2; i++)
			timePickers[picker].clearFocus();
	}	

	private void setPickerTime(int picker, boolean haveTime, int hour, int minute) 
	{
		// With haveTime false the picker keeps whatever it showed before.
		if (haveTime) {
			timePickers[picker].setCurrentHour(hour);
			timePickers[picker].setCurrentMinute(minute);
		}
	}

	private void updateRowVisibility(int i, boolean enabledAndVisible, boolean time, boolean animate) 
	{
		// An animation asked for by the caller still happens only when the animations setting is
		// on.
		if (animate)
			animate = Settings.isAnimations(this);

		int timeVis, varVis, hintVis, swapVis;

		// A disabled row keeps its picker's space with INVISIBLE, drops the variable box and swap
		// button, and shows the hint instead.
		if (!enabledAndVisible) {
			// hide all
		    timeVis = View.INVISIBLE;
		    varVis = View.GONE;
		    hintVis = View.VISIBLE;
			swapVis = View.GONE;
		} else {
			// Switching to the variable box puts "%" into it when it is empty, so the user starts
			// from that character.
			if (time) {
				timeVis = View.VISIBLE;
			    varVis = View.GONE;
			} else {
				if (varTexts[i].length() == 0) 
					Utils.setText(varTexts[i], "%");
				timeVis = View.INVISIBLE;
			    varVis = View.VISIBLE;
			}
		    hintVis = View.GONE;
		    // The swap button, and with it the variable mode, is offered only outside beginner
		    // mode.
		    swapVis = Settings.isBeginnerMode(Utils.getPrefs(this)) ? View.GONE : View.VISIBLE;
		}

		setVisibilityAnimated(timePickers[i], timeVis, animate);
		setVisibilityAnimated(varLayouts[i], varVis, animate);
		setVisibilityAnimated(swapViews[i], swapVis, animate);
		setVisibilityAnimated(hintViews[i], hintVis, animate);
	}

	private void setVisibilityAnimated(View v, int vis, boolean animate) 
	{
		// Nothing is done when the view already has the wanted visibility, so repeated calls start
		// no extra fades.
		if (v.getVisibility() != vis) {
			if (animate) {
				// A view being shown is made visible first so its fade-in can be seen. A view
				// being hidden keeps its old visibility until FadeEndListener applies the new one
				// when the fade ends.
				if (vis == View.VISIBLE)
					v.setVisibility(vis);
				AnimUtil.startAnimation(this, v, vis == View.VISIBLE ? R.anim.fadein : R.anim.fadeout, 0L, 300L, new FadeEndListener(this, vis, v));
			} else
				v.setVisibility(vis);
		}
	}

	static void showVariableSelect(TimeSelect select, int index) {
		// The list comes from VariableStore, given the names passed in under "dvn". With nothing
		// to offer, a message is shown instead of the chooser. The picked name reaches the row's
		// box through VarInsertHandler.
		ArrayList names = VariableStore.getVariableNames(select, select.variableNames);
		if (names.size() == 0)
			Utils.showMessage(select, 203, new Object[0]);
		else {
			EditText text = select.varTexts[index];
			ChoiceDialogBuilder dialog = ChoiceDialogBuilder.create(select, new VarInsertHandler(select, text), 1643);
			dialog.setItems(names);
			dialog.show(select);
		}
	}

	static void showRow(TimeSelect select, int index, boolean enabled, boolean time, boolean animate) {
		// Only the time flag is passed on. The row is always shown as enabled and an animation is
		// always requested, still subject to the animations setting.
		select.updateRowVisibility(index, true, time, true);
	}

	static void focusIfVisible(TimeSelect select, EditText text) {
		// Checks only the box's own visibility flag, not its parent layout's.
		if (text.getVisibility() == View.VISIBLE)
			text.requestFocus();
	}

	private void setRepeatControlsVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the space of these controls, so toggling repeat does
		// not reflow the layout.
		repeatTypeSpinner.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		repeatValueText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		everyLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private boolean validateInput(String name, String expr) {
		// The row label, without colons, prefixes the text-built messages. For example, a label
		// reading "From:" gives "From: " followed by the message.
		name = name.replace(":", "");

		boolean v = true;
		// The checks run in order and stop at the first failure: a well-formed variable reference,
		// a valid name, not a local name, not a built-in. The value returned by the error call
		// becomes the result.
		if (!VariableStore.isValidVariableRef(expr))
			v = Utils.showErrorText(this, name + ": " + StringResources.getString(this, 1529, new Object[0]), new Object[0]);
		else if (!VariableStore.isValidName(expr)) 
            v = Utils.showError(this, 264, new Object[]{ name });
        else if (VariableStore.isLocalName(expr)) 
        	v = Utils.showError(this, 1426, new Object[]{ name });
        else if (VariableStore.isBuiltIn(expr)) 
            v = Utils.showErrorText(this, name + ": " + StringResources.getString(this, 1012, new Object[0]), new Object[0]);
		return v;
	}

	private void saveState(Bundle b) {
		// readInputs runs first so the bundle reflects the widgets. For a rejected part, its
		// earlier value in timeSpec is what gets saved, and its error message still appears.
		readInputs(timeSpec);
		// The packed spec is stored under "sTsc", the key onCreate and createIntent also use.
		b.putBundle("sTsc", timeSpec.pack(0).toBundle());
	}

	private boolean finishWithResult() 
	{
		// On failure the activity stays open with the errors shown. On success, saveState reads
		// the unchanged widgets a second time before packing the result.
		boolean success = readInputs(timeSpec);
		if (success) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			saveState(b);
			intent.putExtras(b);
			setResult(RESULT_OK, intent);
			finish();
		}
		return success;
	}

	// shows an error for each invalid input but still stores the valid ones
	private boolean readInputs(AlarmHelper result) 
	{
		// parts counts the enabled parts, including ones whose input was rejected.
		int parts = 0;
		boolean ok = true;

		if (fromCheckBox.isChecked()) {
			clearPickerFocus(0);
			// A row's mode is its variable layout's visibility. During a fade-out that layout
			// still reports VISIBLE until the fade ends.
			if (varLayouts[0].getVisibility() == View.VISIBLE) {
				String tag = Utils.getText(varTexts[0]);
				// The validation message is prefixed with the row label's current text, which
				// updateLabels may have switched between its two wordings.
				if (validateInput(fromLabel.getText().toString(), tag))
				    result.setFromVariable(tag);
				else
					ok = false;
			} else 
				result.setFrom(timePickers[0].getCurrentHour(), timePickers[0].getCurrentMinute());

			parts++;
		} else 
			result.clearFrom();

		if (toCheckBox.isChecked()) {
			clearPickerFocus(1);
			if (varLayouts[1].getVisibility() == View.VISIBLE) {
				String tag = Utils.getText(varTexts[1]);
				if (validateInput(toLabel.getText().toString(), tag))
					result.setToVariable(tag);
				else
					ok = false;
			} else
				result.setTo(timePickers[1].getCurrentHour(), timePickers[1].getCurrentMinute());

			parts++;
		} else
			result.clearTo();

		// When repeat is off, the spec is given type 0 with value 1.
		if (repeatCheckBox.isChecked()) {
			// Spinner position 0 gives type 1, and any other position gives type 2.
			int repeatType = (repeatTypeSpinner.getSelectedItemPosition() == 0) ? 1 : 2; 
			
		    // An empty value shows an error and leaves the stored repeat unchanged.
		    if (repeatValueText.length() == 0) 
				ok = Utils.showError(this, 360, new Object[0]);
		    else {
				int value = new Integer(Utils.getText(repeatValueText)).intValue();

				// Type 1 takes 1 to 12, so 12 is stored and 13 rejected. Type 2 takes 2 or more,
				// so 1 is rejected and 2 accepted.
				if (repeatType == 1) {
			    	if (value > 0 && value <= 12)
						result.setRepeat(repeatType, value);
			    	else
						ok = Utils.showError(this, 1413, new Object[0]);
				} else if (value < 2)
					ok = Utils.showError(this, 1357, new Object[0]);
				else
					result.setRepeat(repeatType, value);
		    }

			parts++;
		} else 
			result.setRepeat(0,1);

		// With no part enabled, the error call's result is returned regardless of ok.
		if (parts == 0)
			return Utils.showError(this, 370, new Object[0]);
	
		return ok;
	}

	public static Intent createIntent(AlarmHelper ts) {
		Intent i = new Intent();
		// The component is this class inside IntentFactory's base package. "sTsc" is added only
		// for a non-null spec, so null opens the editor on AlarmHelper defaults.
		i.setComponent(new ComponentName(IntentFactory.getBasePackage(), TimeSelect.class.getName()));

		if (ts != null)
			i.putExtra("sTsc", ts.pack(0).toBundle());

		return i;
	}

	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) 
	{
		// Changes made before initialized is set come from onCreate and are ignored.
		if (initialized) {
			if (checkedView.equals(fromCheckBox)) {
				if (isChecked) {
					// set 'from' time from 'to' or current time
                    int minutes;
					// The new start is seeded from the end picker only when the end is enabled and
					// showing its picker; otherwise it comes from the current time given by
					// CalendarSource.
					if (!toCheckBox.isChecked() || timePickers[1].getVisibility()!=View.VISIBLE) {
						// use current time
						Calendar now = CalendarSource.now();
						minutes = CalendarSource.toMinutes(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
					} else {
						// use 'to' time
						clearPickerFocus(1);
						minutes = CalendarSource.toMinutes(timePickers[1].getCurrentHour(), timePickers[1].getCurrentMinute());
					}
				
                	// The time is in minutes, so 875 splits into hour 14 and minute 35.
                	setPickerTime(0, true, minutes/60, minutes%60);
				}
				// Enabling a row always brings back its time picker, whatever mode it had before.
				updateRowVisibility(0, isChecked, true, true);
			} else if (checkedView.equals(toCheckBox)) {
				if (isChecked) {
					// set 'to' time from 'from' or current time
					int minutes;
					// Mirrors the start case: the end copies the start picker when that row is
					// enabled in time mode, and otherwise the current time.
					if (!fromCheckBox.isChecked() || (timePickers[0].getVisibility()!=View.VISIBLE)) {
						Calendar now = CalendarSource.now();
						minutes = CalendarSource.toMinutes(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
					} else {
						// use 'from' time
						clearPickerFocus(0);
						minutes = CalendarSource.toMinutes(timePickers[0].getCurrentHour(), timePickers[0].getCurrentMinute());
					}
					setPickerTime(1, true, minutes/60, minutes%60);
				}
				updateRowVisibility(1, isChecked, true, true);
			} else {
				// Any other checkbox is the repeat one. Checking it shows the repeat controls and
				// moves focus to the value box.
				setRepeatControlsVisible(isChecked);
				if (isChecked)
					repeatValueText.requestFocus();
			}
			updateLabels();
		}
	}

	public void onBackPressed() 
	{
		// Back saves the same way as the home item; with invalid input the activity stays open.
		finishWithResult();
	}

	// sets the view's visibility when its fade ends
	static class FadeEndListener implements Animation.AnimationListener {
		private final int visibility;
		private final View v;

		FadeEndListener(TimeSelect select, int visibility, View v) {
			this.visibility = visibility;
			this.v = v;
		}

		/**
		 * Until this runs, a fading-out view still reports its old visibility, which readInputs
		 * and SwapClickListener read as the row's mode.
		 */
		public void onAnimationEnd(Animation animation) {
			v.setVisibility(visibility);
		}

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationStart(Animation animation) {}
	}

	// the variable button of a row offers the known variable names
	static class HintClickListener implements View.OnClickListener {
		private final TimeSelect select;
		private final int index;

		HintClickListener(TimeSelect select, int index) {
			this.select = select;
			this.index = index;
		}

		/**
		 * Registered on each row's variable button in onCreate, with that row's index.
		 */
		public void onClick(View v) {
			showVariableSelect(select, index);
		}
	}

	// switches a row between its time picker and its variable
	static class SwapClickListener implements View.OnClickListener {
		private final TimeSelect select;
		private final int index;

		SwapClickListener(TimeSelect select, int index) {
			this.select = select;
			this.index = index;
		}

		public void onClick(View v) {
			// toTime is true while the variable layout is visible, so each click flips the row to
			// the other mode.
			boolean toTime = select.varLayouts[index].getVisibility() == View.VISIBLE;
			showRow(select, index, true, toTime, true);
			focusIfVisible(select, select.varTexts[index]);
		}
	}

	static class SwapFromClickListener extends SwapClickListener {
		SwapFromClickListener(TimeSelect select) {
			// Fixed to row 0, the start row; SwapToClickListener fixes row 1.
			super(select, 0);
		}
	}

	static class SwapToClickListener extends SwapClickListener {
		SwapToClickListener(TimeSelect select) {
			super(select, 1);
		}
	}

	// puts the picked variable name in the row's variable box
	static class VarInsertHandler extends Handler {
		private final EditText text;

		VarInsertHandler(TimeSelect select, EditText text) {
			// Bound to the main looper, so handleMessage and the EditText update in it run on the
			// UI thread.
			super(Looper.getMainLooper());
			this.text = text;
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is expected to hold the chosen name as a String.
			Utils.setText(text, (String) msg.obj);
		}
	}
}
