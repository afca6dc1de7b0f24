/*
 * Edits one state condition in an activity. The user picks a state type in a popup, then
 * populateFields shows each argument row as a label, edit, spinner, check box, seek bar or plugin
 * blurb, according to its argument type, and saveUiValues copies the rows back into the shared
 * ActionArgs. validateAndSave checks the rows, and finishWithResult returns the packed action
 * under "scntxt", the same key that brings an existing state in; "tst" carries it across a
 * restart. For code 7 a toggle starts a telephony listener whose handler feeds recordCell into the
 * parallel cellNames and cellSignals lists shown in row 0; for code 106 the toggle shows the
 * magnetic field strength instead. Pickers store their target row in argIndex before opening, and
 * their handlers write into that row's edit.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StateEdit extends HasArgsEdit
{
    /**
     * Starts and stops the live scan; it is shown only for codes 7 and 106, and onPause always
     * unchecks it.
     */
    private ToggleButton grabToggle;
    private CheckBox invertCheckBox;
	/**
	 * The state being edited. It is null until a type is picked for a new state and is cleared in
	 * onDestroy, and PhoneStateHandler and CancelHandler both test for that null.
	 */
	ActionArgs action;

	/**
	 * Non-null only while the cell scan runs; toggleCellMonitor uses it as its started flag.
	 */
	private PhoneStateListenerCommon phoneListener = null;
	private SensorEventListener sensorListener = null;

	/**
	 * Parallel to cellSignals: index i of both lists describes the same cell, and recordCell and
	 * loadCellsFromText always grow or clear them together.
	 */
	private List cellNames = new ArrayList();
	private List cellSignals = new ArrayList();
	/**
	 * The last signal reported by PhoneStateHandler; only the old-API path records it, as the
	 * signal of the current cell.
	 */
	int signalStrength = 0;
	/**
	 * The current cell found on the old-API path; updateCellDisplay marks it with " <".
	 */
	String lastCellId = "";

	/**
	 * With startRow -1 it redraws every row, reloads the conditions and hides the rows from the
	 * arg count up to 7; any other value redraws just that row. Each row starts with every widget
	 * gone, and the switch turns on only what its arg type needs: an int arg with choices gets a
	 * spinner, one with a seek bar gets the bar, a value label and plus/minus buttons, and any
	 * other int arg gets a one-line numeric edit of at most 20 characters.
	 */
	private void populateFields(int startRow)
	{
		int actionCode = action.getCode();
		boolean limitedUI = Settings.isBeginnerMode(prefs);

		getActionBar().setSubtitle(action.getName());
		invertCheckBox.setChecked(action.isInverted());

		int endIndex;
		int i = 0;

		// Only a full redraw loads the conditions from the action; single-row refreshes after a
		// plugin result leave them alone.
		if (startRow == -1)
		{
			setConditions(action);
			endIndex = action.getArgCount();
		}
		else
		{
			i = startRow;
			endIndex = startRow+1;
		}

		// i is declared outside the loop so that, on a full redraw, it ends at the arg count,
		// where the hiding loop below picks up.
		for (; i < endIndex; i++)
		{
			int labelVis = View.GONE;
			int editVis = View.GONE;
			int spinnerVis = View.GONE;
			int showStuffVis = View.GONE;
			int checkBoxVis = View.GONE;
			int pickerVis = View.GONE;
			int conditionVis = View.GONE;
			int progVis = View.GONE;
			int rowVis = View.VISIBLE;
			boolean hint = false;

			// A single-row refresh can name a row past the arg count, such as rows 1 and 2 after a
			// plugin result; that row's widgets then all stay gone.
			if (i < action.getArgCount())
			{
				argRows[i].setVisibility(View.VISIBLE);

				labelVis = View.VISIBLE;

				labels[i].setText(action.getArgLabel(getResources(), i));
				switch (action.getArgType(i))
				{
					// A bundle arg shows its blurb styled by its status; only row 0 of a plugin
					// state gets the config button that opens the plugin's editor.
					case 5:
						BundleSource bs = action.getBundleArg(i);
						argValueViews[i].setText(bs.getBlurb());

						CodeNames.styleBlurb(argValueViews[i], bs.getStatus());

						showStuffVis = View.VISIBLE;
						if (ArgHelper.isPlugin(actionCode) && i == 0)
							conditionVis = View.VISIBLE;
						break;
					case 3:
						ArgValue argValue = action.getBoolArg(i);
						// An unset boolean shows as unchecked.
						argCheckBoxes[i].setChecked(argValue.isSet() ? argValue.isOn() : false);
						checkBoxVis = View.VISIBLE;
						break;
					case 0:
						// An unset int shows as 0 in the spinner or at the start of the bar.
						int val = 0;
						if (action.getIntArg(i).isSet())
							val = action.getIntArg(i).getValue();

						String[] modes = ArgHelper.getChoices(res, actionCode, i);
						if (modes != null)
						{
							setupSpinner(i, modes, val);
							spinnerVis = View.VISIBLE;
						}
						else
						{
							if (ArgHelper.isSeekBar(actionCode, i))
							{
								int maxVal = ArgHelper.getMax(actionCode, i);
								argSeekBars[i].setMax(maxVal);
								argSeekBars[i].setProgress(val);

								argValueViews[i].setText(ArgHelper.getValueLabel(res, actionCode, i, val));
								showStuffVis = View.VISIBLE;
								progVis = View.VISIBLE;
							}
							else
							{
								argEdits[i].setLines(1);
								argEdits[i].setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});

								ArgItem argItem = action.getIntArg(i);
								// A set value shows as a number, a variable-backed one as the
								// variable's name, and anything else as an empty edit.
								if (argItem.isSet())
									Utils.setText(argEdits[i], Integer.toString(argItem.getValue()));
								else if (argItem.isVariable())
									Utils.setText(argEdits[i], argItem.getVariable());
								else
									argEdits[i].setText("");

								SystemServices.setInputType(argEdits[i], InputType.TYPE_CLASS_NUMBER);
								editVis = View.VISIBLE;

								// The hint is shown only when the arg is optional.
								hint = !ArgHelper.isIntMandatory(actionCode, i);
							}
						}
						break;
					case 1:
						editVis = View.VISIBLE;

						String sText = action.getStringArg(i).getValue();
						int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

						boolean canHandle = false;
						String tag = ArgHelper.getTag(actionCode, i);
						// These tags get the pick button that onClick dispatches on; code 7 gets
						// it below for any tag, and it then opens the cell history.
						if (tag.equals("cloc") || tag.equals("ctit") || tag.equals("ccal") ||
							tag.equals("ssid") || tag.equals("mac") || tag.equals("btn") ||
							tag.equals("bta") || tag.equals("btc") || tag.equals("p")||
                                    tag.equals("sms") || tag.equals("prof") || tag.equals("m"))
							canHandle = true;
						else if (tag.equals("var") || tag.equals("uvar"))
						{
							// An empty variable-name edit is seeded with "%" so the user starts
							// from a variable prefix.
							if (sText.length() == 0)
								sText = "%";
						}

						if (actionCode == 7)
						{
							canHandle = true;
						}

						if (canHandle)
						{
							pickerVis = View.VISIBLE;
						}

						// More than one line switches the edit to multi-line text input.
						int lines = ArgHelper.getLines(actionCode, i);
						if (lines > 1)
							inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

						super.setArgLines(i, lines);

						Utils.setText(argEdits[i], sText);
						SystemServices.setInputType(argEdits[i], inputType);

						hint = ! ArgHelper.isStringMandatory(actionCode, i);

						// The cursor goes to the end, so typing continues after the seeded or
						// loaded text.
						Utils.moveCursorToEnd(argEdits[i]);

						break;
					default:
						Logger.warn("StateEdit", "setUIFromAction: bad arg type");
						break;
				}
			}

			if (editVis != View.INVISIBLE)
			{
				// String 303 is shown as the hint only for optional args; mandatory ones get an
				// empty hint.
				argEdits[i].setHint(hint ? StringResources.getString(this, 303) : "");
			}

			// For code 106 row 0 loses its label and spinner; the magnetic read-out writes into
			// row 0's value view.
			if (actionCode == 106)
			{
				if (i == 0)
				{
					labelVis = View.GONE;
					spinnerVis = View.GONE;
				}
			}
			else if (actionCode == 4 && (i == 3 || i == 4))
			{
				// Without Bluetooth support these rows are hidden and forced to row 3 checked and
				// row 4 unchecked, which meets the validateAndSave rule that one of them be
				// checked.
				if (!BluetoothHelper.isSupported(getPackageManager()))
				{
					rowVis = View.GONE;

					if (i == 3)
						argCheckBoxes[i].setChecked(true);
					else
						argCheckBoxes[i].setChecked(false);
				}
			}

			// A plugin state shows only row 0.
			if (ArgHelper.isPlugin(actionCode) && i != 0)
				rowVis = View.GONE;

			labels[i].setVisibility(labelVis);
			argValueViews[i].setVisibility(showStuffVis);
			chooseButtons[i].setVisibility(pickerVis);
			// The variable button follows the edit's visibility, but beginner mode always hides
			// it.
			varButtons[i].setVisibility(limitedUI ? View.GONE : editVis);
			argEdits[i].setVisibility(editVis);
			argCheckBoxes[i].setVisibility(checkBoxVis);
			spinners[i].setVisibility(spinnerVis);
			argSeekBars[i].setVisibility(progVis);

			plusButtons[i].setVisibility(progVis);
			minusButtons[i].setVisibility(progVis);

			argConfigButtons[i].setVisibility(conditionVis);

			// hide parent row if appropriate
			argRows[i].setVisibility(rowVis);

			// Runs after every widget of the row has its final visibility.
			updateArgVisibility(i);
		}

		if (startRow == -1)
		{
			// Rows from the arg count up to the 7 built rows are hidden, so a type with fewer args
			// leaves no stale rows.
			for (; i < 7; i++)
			{
				argRows[i].setVisibility(View.GONE);
			}

			// Only code 165 shows the conditions container.
			setContainerVisibility(actionCode == 165 ? View.VISIBLE : View.GONE);
			updateVisibility();

			setConditionLabel(1077);
		}

		Utils.setShown(grabToggle, actionCode == 7 || actionCode == 106);

		// gather initial set
		if (actionCode == 7)
            loadCellsFromText();
	}

	/**
	 * An empty list shows the warning emptyMessageId instead of an empty dialog. The picked text
	 * goes to the row in argIndex through IndexedChoiceHandler, so callers set argIndex first.
	 */
	private void showChoices(int dialogId, List items, int emptyMessageId)
	{
		if (items.size() == 0)
		{
			Utils.showWarning(this, emptyMessageId);
		}
		else
		{
			ChoiceDialogBuilder.create(this,
								  new IndexedChoiceHandler(this, dialogId),
								  dialogId)
				.setItems(items)
				.enableFilter()
				.show(this);
		}
	}

	/**
	 * Looks the name up linearly; a known cell gets its signal replaced in place and the method
	 * returns false, and a new one is appended to both lists and returns true, which callers use
	 * to vibrate. For example, with names [A, B], recording ("B", -70) changes B's signal and
	 * returns false, while recording ("C", 3) gives [A, B, C] and returns true.
	 */
	private boolean recordCell(String cellName, int signal)
	{
		int foundIndex = -1;
		for (int i=0; i<cellNames.size(); i++)
			if (((String)cellNames.get(i)).equals(cellName))
			{
				foundIndex = i;
				break;
			}
		if (foundIndex != -1)
			cellSignals.set(foundIndex, signal);
		else
		{
			cellNames.add(cellName);
			cellSignals.add(signal);
		}

		return (foundIndex == -1);
	}

	/**
	 * Rebuilds both lists from row 0's text, with every signal reset to 0, so cells typed by hand
	 * are kept but earlier signals are lost.
	 */
	final void loadCellsFromText()
	{
		cellNames.clear();
		cellSignals.clear();
		ActionArgs.parseCells(Utils.getText(argEdits[0]), cellNames);
		for (int i=0; i<cellNames.size(); i++)
			cellSignals.add(0);
	}

	/**
	 * Start reloads the cell list from the text, disables row 0's edit while updates write into
	 * it, registers the listener with a PhoneStateHandler and acquires CellMonitorHelper under
	 * "StateEdit"; stop reverses each step. A second start while running only logs an error, and a
	 * missing telephony service shows error 34.
	 */
	private void toggleCellMonitor(boolean start)
	{
		TelephonyManager telephonyMan = (TelephonyManager) SystemServices.get(this, Context.TELEPHONY_SERVICE, "StateEdit", "sspsm");

		if (telephonyMan == null)
		{
			Utils.showError(this, 34);
		}
		else
		{
			if (start)
			{
				if (phoneListener == null)
				{
					phoneListener = PhoneStateListenerCommon.getInstance(this);
					if (phoneListener == null)
					{
						Logger.error("StateEdit", "no phone state listener");
					}
					else
					{
						loadCellsFromText();

						argEdits[0].setEnabled(false);

						phoneListener.setHandler(new PhoneStateHandler(this));
						int flags;
						// A new-instance listener asks for cell info and the other kind for cell
						// location; both also listen for signal strengths.
						if (PhoneStateListenerCommon.isNewInstance(phoneListener))
						{
							Logger.debug("StateEdit", "is new instance, use cell info");
							flags = PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
						}
						else
							flags = PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

					 	telephonyMan.listen(phoneListener, flags);
						CellMonitorHelper.acquire(this, "StateEdit", false, false);
					}
				}
				else
					Logger.error("StateEdit", "phone state monitor already started");
			}
			else
			{
				// Stopping when nothing runs does nothing, so onPause can call it whatever the
				// toggle state.
				if (phoneListener != null)
				{
					argEdits[0].setEnabled(true);

					telephonyMan.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

					phoneListener = null;
					CellMonitorHelper.release(this, "StateEdit");
				}
			}
		}
	}

	/**
	 * Writes one line per cell, "name / signal", and marks the current cell with " <". For
	 * example, cells [A, B] with signals [5, 0] and lastCellId B give "A / 5\nB / 0 <";
	 * saveUiValues strips the " <" again before storing.
	 */
	final void updateCellDisplay()
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<cellNames.size(); i++)
		{
			String name = (String) cellNames.get(i);
			int signal = (Integer) cellSignals.get(i);
			if (i > 0)
				sb.append("\n");
			sb.append(name).append(" / ").append(signal);
			if (name.equals(lastCellId))
				sb.append(" <");
		}

		Utils.setText(argEdits[0], sb.toString());
	}

	/**
	 * Old-API path for neighbouring cells. A missing telephony service or neighbour list ends in a
	 * NullPointerException that updateCells catches. Cells without an id are skipped, and any
	 * number of new cells gives one vibration.
	 */
	final void grabNeighbourCells()
	{
		TelephonyManager telephonyMan = (TelephonyManager) SystemServices.get(this, Context.TELEPHONY_SERVICE, "StateEdit", "gn");

        Logger.debug("StateEdit", "grabNeighbourCells");
		List<NeighboringCellInfo> l = telephonyMan.getNeighboringCellInfo();
        boolean newCells = false;
		if (!Utils.isEmpty(l))
		{
			for (NeighboringCellInfo neighbour : l)
			{
				String id = CellInfoHelper.getCellId(neighbour);
                if (id != null)
                {
                    Logger.debug("StateEdit", "grabNeighbourCells: " + id);
                    if (recordCell(id, CellInfoHelper.getSignal(neighbour)))
                        newCells = true;
                }
			}
		}

        if (newCells)
            Utils.vibrate(this, 100, true);
	}

	/**
	 * Called for each phone message other than a call-state change. On the new API it records
	 * every reported cell; otherwise it records the neighbours and then the current cell with the
	 * last signalStrength. Each step catches its own NullPointerException, so one failing step
	 * doesn't stop the display refresh at the end.
	 */
	void updateCells()
	{
		Logger.debug("StateEdit", "update cells: start");

		// newer devices report all cells via cell info, older ones only the current and neighbouring cells
		if (PhoneStateListenerCommon.wantAndHaveNewAPI(this))
		{
			Logger.debug("StateEdit", "updateCells: use new API");
			boolean newCells = false;
			List infos = CollectionUtil.asList(CellInfoHelper.getAllCellInfo(this));
			if (infos == null)
				Logger.debug("StateEdit", "grabInfoCells: null info list");
			else
			{
				Logger.debug("StateEdit", "grabInfoCells: " + infos.size() + " cells");
				for (Object info : infos)
				{
					String id = CellInfoHelper.getCellId(info);
					if (id != null)
					{
						int signal = CellInfoHelper.getSignal(info);
						Logger.debug("StateEdit", "grabInfoCells: " + id + " ss " + signal);
						if (recordCell(id, signal))
							newCells = true;
					}
				}
			}

			if (newCells)
				Utils.vibrate(this, 100, true);
		}
		else
		{
			Logger.debug("StateEdit", "updateCells: use old API");
			try
			{
				grabNeighbourCells();
			}
			catch (NullPointerException e)
			{
				Logger.debug("StateEdit", "updateCells:grabNeighbour", e);
			}

			try
			{
				Object location = CellInfoHelper.getCellLocation(this);
				if (location == null)
					Logger.debug("StateEdit", "grabCUrrentCell: null cur cell location");
				else
				{
					String id = CellInfoHelper.getCellId(location);
					if (id == null)
						Logger.error("StateEdit", "grabCurrentCell: unknown cell ID");
					else
					{
						Logger.debug("StateEdit", "grabCurrentCell: " + id + ": " + signalStrength);
						if (recordCell(id, signalStrength))
							Utils.vibrate(this, 100, true);
						// lastCellId changes only on this old-API path.
						lastCellId = id;
					}
				}
			}
			catch (NullPointerException e)
			{
				Logger.debug("StateEdit", "updateCells:grabCurrent", e);
			}
		}

		try
		{
			updateCellDisplay();
		}
		catch (NullPointerException e)
		{
			Logger.debug("StateEdit", "updateCells:updateDisplay", e);
		}

		Logger.debug("StateEdit", "update cells: done");
	}

	/**
	 * Hides the content pane behind the type popup. A dismissal shows the pane again and applies
	 * the choice, and a cancel shows it and closes the editor if no state exists yet. The popup is
	 * kept in dialog until DismissHandler clears it.
	 */
	private void showActionDialog()
    {
		final View contentPane = findViewById(R.id.content_scroller);
		EventTypePopup d = new EventTypePopup(this, true);
		if (action != null)
			d.setCurrentType(action.getCode());
		d.showCategory(true, -1);
		d.setOnDismissListener(new DismissHandler(this, contentPane, d));
		d.setOnCancelListener(new CancelHandler(this, contentPane));
		contentPane.setVisibility(View.INVISIBLE);
		d.show();
		dialog = d;
	}

	/**
	 * -1 means nothing was chosen. Otherwise an existing action takes the new code, or a new one
	 * is created. The menu is rebuilt because the help item depends on the action, and code 165
	 * gets a fresh condition set before every row is redrawn.
	 */
	void onStatePicked(int code)
	{
		if (code != -1)
		{
			if (action == null)
				action = new ActionArgs(code);
			else
				action.setCode(code);

			invalidateOptionsMenu();

			if (code == 5)
				AppUtil.showHint(this, 1183);
			else if (code == 165)
				action.setConditions(new SourceWrapper(new SourceFactory()));

			populateFields(-1);
		}

		// The content is shown even for -1, since onCreate hides it while a new state waits for
		// its type.
		findViewById(R.id.content).setVisibility(View.VISIBLE);
	}

	/**
	 * A contact result goes into the edit of row argIndex. Request 2 returns from the location
	 * settings opened by ProfileWarningHandler and saves. Request 1 is the plugin editor's result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (ContactPicker.isContactRequest(requestCode))
        {
            if (!ContactPicker.handleResult(requestCode, resultCode, data, getContentResolver(), argEdits[argIndex], 2, false))
                Utils.showWarning(this, 1175);
        }
		else if (requestCode == 2)
		{
			finishWithResult();
		}
		else if (requestCode == 1)
		{
			argIndex = 0;
			if (resultCode == RESULT_OK)
			{
				// A valid bundle becomes arg 0 and the plugin info is applied before the rows
				// redraw; an invalid one shows error 1315.
				Bundle b = CodeNames.getResultBundle(data);
				if (b != null)
				{
					if (CodeNames.isValidBundle(b))
					{
						action.setBundleArg(0, b);
						CodeNames.applyPluginInfo(action, action.getCode(), CodeType.Condition);

						// After a plugin result, argIndex is 0, so rows 0, 2 and 1 are
						// refreshed one by one.
						populateFields(argIndex);
						populateFields(2);
						populateFields(1);
					}
					else
						Utils.showError(this, 1315);
				}
			}
			else if (resultCode == RESULT_CANCELED)
				Logger.debug("StateEdit", "Cancelled");
			else
				Logger.debug("StateEdit", "R: " + resultCode);
		}
	}

	/**
	 * The base class gets the click first. Otherwise the grab toggle is checked, and then each of
	 * the 7 rows is compared with the clicked view. A SecurityException from starting the cell
	 * scan is shown and the toggle reset, so the toggle never shows as on while no scan runs.
	 */
	@Override
	public void onClick(final View v)
	{
		if (super.handleClick(v, action))
		{
			if (varButton.equals(v))
				showVariableDialog(891, false, action, null);
		}
		else if (grabToggle.equals(v))
		{
			if (action.getCode() == 106)
				toggleSensorMonitor(grabToggle.isChecked());
			else
			{
				try
				{
					toggleCellMonitor(grabToggle.isChecked());
				}
				catch (SecurityException se)
				{
					Utils.showMessageText(this, se.getMessage());
					grabToggle.setChecked(false);
				}
			}
		}
		else
		{
			for (int row = 0; row < 7; row++)
			{
				if (v == argConfigButtons[row])
				{
					// condition button
					argIndex = 0;
					// Opens the plugin's editor for bundle arg 0 under request 1; a null intent
					// opens nothing.
					Intent intent = CodeNames.getEditIntent(this, CodeType.Condition, action.getBundleArg(0), action.getCode(), null);
					if (intent != null)
						startActivityForResult(intent, 1);
				}
				else if (v == plusButtons[row])
				{
					// The bar moves by one and fromUser is passed as true, so onProgressChanged
					// refreshes the row's value label.
					argSeekBars[row].incrementProgressBy(1);
					onProgressChanged(argSeekBars[row], argSeekBars[row].getProgress(), true);
				}
				else if (v == minusButtons[row])
				{
					argSeekBars[row].incrementProgressBy(-1);
					onProgressChanged(argSeekBars[row], argSeekBars[row].getProgress(), true);
				}
				else if (v == chooseButtons[row])
				{
					argEdits[row].requestFocus();

					// bring up appropriate dialogue

					final String tag = ArgHelper.getTag(action.getCode(), row);
					// The tag chooses the picker. Most branches set argIndex first because their
					// handlers write into argEdits[argIndex]; the "m" and "prof" branches pass the
					// row directly.
					if (tag.equals("cloc"))
					{
						argIndex = row;
						showChoices(245, CalendarSource.getLocations(getContentResolver(), getCellText()), 1830);
					}
					else if (tag.equals("m"))
					{
						showTasks(new ListSelectHandler(this, row), getTaskStore());
					}
					else if (tag.equals("prof"))
					{
						showTaskVariablePicker(row, true);
					}
					else if (tag.equals("btn"))
					{
						argIndex = row;
						showDevicePicker(1522);
					}
					else if (tag.equals("bta"))
					{
						argIndex = row;
						showDevicePicker(728);
					}
					else if (tag.equals("btc"))
					{
						argIndex = row;
						ChoiceDialogBuilder.create(this, new ConnectedDeviceHandler(this), 1898)
							.setItems(BluetoothHelper.getDeviceClassNames(getResources()))
							.show(this);
					}
					else if (tag.equals("ssid"))
					{
						argIndex = row;
						showWifiPicker(1897);
					}
					else if (tag.equals("mac"))
					{
						argIndex = row;
						showWifiPicker(644);
					}
					else if (tag.equals("p") || tag.equals("sms"))
					{
						// argIndex tells onActivityResult which edit gets the picked
						// contact.
						ContactPicker.pick(this, argEdits[row], true);
						argIndex = row;
					}
					else if (tag.equals("ctit"))
					{
						argIndex = row;
						showChoices(1936, CalendarSource.getTitles(getContentResolver(), getCellText()), 1830);
					}
					else if (action.getCode() == 7)
					{
						argIndex = row;
						List names = MonitorService.getCellHistory();
						if (names.size() == 0)
							Utils.showMessage(this, 449);
						else
						{
							List iconIds = new ArrayList();
							for (int i = 0; i < names.size(); i++)
							{
								String name = (String)names.get(i);

								String[] fields = name.split("\\s+");
								String cellId = fields[1];

								iconIds.add(AttrUtil.getResourceId(StateEdit.this,
										cellNames.contains(cellId) ? R.attr.iconAccept : R.attr.iconCancel));
							}

							ChoiceDialogBuilder.create(this, new TaskPickerHandler(this), 717)
									.setItems(names, iconIds)
									.show(this);
						}
					}
					else if (tag.equals("ccal"))
					{
						argIndex = row;
						showChoices(409, Utils.toList(CalendarSource.getCalendars(getContentResolver(), -1, true, true).keySet()), 335);
					}
				}
				else if (v == varButtons[row])
				{
					argEdits[row].requestFocus();
					showVariableDialog(1642, false, action, null);
				}
				else if (v == argCheckBoxes[row])
				{
					// Checking row 4 of code 4 shows a tip.
					if (action.getCode() == 4 && row == 4 && argCheckBoxes[row].isChecked())
					{
						AppUtil.showTip(this, 1, 548, 1);
					}
				}
			} // for
		}
	}

	/**
	 * The state comes from the intent's "scntxt" on a first start and from the saved "tst" after a
	 * restart. With neither, a first start hides the content and opens the type picker, while a
	 * restart with nothing saved shows the form empty.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
	 	super.onCreateWithLayout(bundle, R.layout.stateedit);
		configureButtons(true, 585, 222);
		setTitle(StringResources.getString(this, 1041));

		invertCheckBox = (CheckBox) findViewById(R.id.invert_checkbox);

		buildArgLayouts(7, extraFlag ? 49131 : 16363);

		for (int row = 0; row < 7; row++)
		{
			plusButtons[row].setOnClickListener(this);
			minusButtons[row].setOnClickListener(this);

			argCheckBoxes[row].setOnClickListener(this);
			argConfigButtons[row].setOnClickListener(this);
		}

		grabToggle = (ToggleButton) findViewById(R.id.button_grab);
		grabToggle.setOnClickListener(this);

		bindConditionViews(false);

		Utils.setViewText(this, R.id.word_invert, 593);

		Bundle extras = null;
		if (bundle == null)
			extras = getIntent().getBundleExtra("scntxt");
		else
			extras = bundle.getBundle("tst");

		if (extras == null)
		{
			if (bundle == null)
			{
				findViewById(R.id.content).setVisibility(View.INVISIBLE);
				showActionDialog();
			}
		}
		else
		{
			action = new ActionArgs(new BundleReader(extras));

			populateFields(-1);

			// Code 7 shows hint 1582 when an existing state opens.
			if (action.getCode() == 7)
			{
				AppUtil.showHint(this, 1582);
			}
		}
	}

	/**
	 * Item 8 reopens the type picker, and the help item is added only when the action has a help
	 * page.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ActionBarUtil.addItem(this, 8, 1674, menu);

		if (action != null && action.getHelpPage() != null)
			ActionBarUtil.addHelpItem(this, 7777, menu);

		return super.addMenuItems(menu, 345, 2041);
	}

	/**
	 * Drops the references; the handlers that can still run test action for null.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		phoneListener = null;
		sensorListener = null;
		grabToggle = null;
		invertCheckBox = null;
		cellNames = null;
		cellSignals = null;
		action = null;
	}

	/**
	 * Back saves first. A failed validation consumes the key, so the editor stays open; otherwise
	 * the key goes on to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!validateAndSave())
				ret = true;
		}

		if (!ret)
			ret = super.onKeyDown(keyCode, event);

		return ret;
	}

    /**
     * Returns true only when the editor finishes now. False keeps it open, including the location
     * and Bluetooth dialogs, whose handlers finish later. A NullPointerException anywhere returns
     * false.
     */
    private boolean validateAndSave()
    {
        try
        {
	        boolean canSave = true;

			int actionCode = action.getCode();

			if (hasConditions())
				if (! super.validateConditions(true, false))
					canSave = false;

			// the first failed check sets the result and skips the remaining checks
			checks:
			if (canSave)
			{
				// For code 5, row 4 holds the calendar spec. A leading "!" is dropped and the rest
				// is split on "/" unless it is a single name, so "X / Y" gives "X" and "Y" after
				// trimming. Each spec that is not a variable needs a calendar name and a source
				// id; a calendar missing from that source only warns and does not stop the save.
				if (actionCode == 5)
				{
					String trimUc = Utils.getText(argEdits[4]);
					if (!TextUtils.isEmpty(trimUc))
					{
						if (trimUc.charAt(0) == '!')
							trimUc = trimUc.substring(1);

						String specs[];
						if (CalendarSource.isSingleName(trimUc))
						{
							specs = new String[]{trimUc};
						}
						else
						{
							specs = trimUc.split(Pattern.quote("/"));
						}
						for (int i=0; i<specs.length; i++)
						{
							specs[i] = specs[i].trim();
							if (!VariableStore.containsVariable(specs[i]))
							{
								String calName = CalendarSource.getCalendarName(specs[i]);
								int calendarOwnerId = CalendarSource.getSourceId(specs[i]);

								Logger.debug("StateEdit", "spec *" + i + "* trim *" + specs[i] + "* calName *" + calName + "* source *" + calendarOwnerId);
								if (calName == null)
								{
									canSave = Utils.showError(this, 932);
									break checks;
								}
								else if (calendarOwnerId == -1)
								{
									canSave = Utils.showMessageText(this, StringResources.getString(this, 761) + " " + specs[i]);
									break checks;
								}
								else
								{
									boolean found = false;
									Map availCals = CalendarSource.getCalendars(getContentResolver(), calendarOwnerId, true, false);
									for (Object aCal : availCals.keySet())
									{
										if (CalendarSource.namesMatch(calName, (String) aCal))
										{
											found = true;
											break;
										}
									}
									if (!found)
										Utils.showMessageText(this, StringResources.getString(this, 1192) + " " + specs[i]);
								}
							}
						}
					}
				}

				// Code 4 needs row 3 or row 4 checked, and code 110 needs at least one of rows 0
				// to 3.
				if (actionCode == 4 && !argCheckBoxes[3].isChecked() && !argCheckBoxes[4].isChecked())
				{
					canSave = Utils.showError(this, 1007, StringResources.getString(this, 1296), StringResources.getString(this, 808));
				}
				else if (actionCode == 110 && (!argCheckBoxes[0].isChecked() && !argCheckBoxes[1].isChecked() && !argCheckBoxes[2].isChecked() && !argCheckBoxes[3].isChecked()))
				{
					canSave = Utils.showError(this, 35);
				}
				else
				{
					for (int i = 0; i < action.getArgCount(); i++)
					{
						String lPrefix = Utils.getText(labels[i]) + " ";
						TextView argEdit = argEdits[i];

						int val;
						switch (action.getArgType(i))
						{
							// For an int arg, a seek bar gives its position, a spinner is skipped,
							// an empty optional edit counts as 0, a number is parsed, and a valid
							// variable name is skipped.
							case 0:
								if (ArgHelper.isSeekBar(actionCode, i))
									val = argSeekBars[i].getProgress();
								else if (ArgHelper.getChoices(res, actionCode, i) != null)
									break;
								else if (argEdit.length() == 0)
								{
									if (ArgHelper.isIntMandatory(actionCode, i))
									{
										canSave = Utils.showError(this, 320, lPrefix);
										break checks;
									}
									else
										val = 0;
								}
								else if (Utils.parseInt(Utils.getText(argEdit)) != null)
									val = Utils.parseInt(Utils.getText(argEdit));
								else if (VariableStore.isValidName(Utils.getText(argEdit)))
									break; // a variable: no range to check
								else
									val = Integer.MAX_VALUE; // more digits than an int holds: out of range

								int maxVal = ArgHelper.getMax(actionCode, i);
								int minVal = ArgHelper.getMin(actionCode, i);

								// The range is inclusive: with min 0 and max 100, a value of 150
								// fails with the message ending "(0-100)".
								if (val < minVal || val > maxVal)
								{
									canSave = Utils.showMessageText(this, lPrefix + StringResources.getString(this, 77) + " (" + minVal + "-" + maxVal + ")");
									break checks;
								}

								break;
							case 1:
								String s = Utils.getText(argEdit);
								if (argEdit.length() == 0)
								{
									if (ArgHelper.isStringMandatory(actionCode, i))
									{
										canSave = Utils.showError(this, 170, lPrefix);
										break checks;
									}
								}
								else if (actionCode == 7 && ! ActionArgs.parseCells(s, null))
								{
									canSave = Utils.showError(this, 972);
									break checks;
								}
								if (VariableStore.hasBadVariable(s))
								{
									canSave = Utils.showError(this, 1426, lPrefix);
									break checks;
								}
								break;

							case 5:
								// dialog should validate
								if (!action.getBundleArg(i).isValid())
								{
									canSave = Utils.showError(this, 877);
									break checks;
								}
								break;
							case 3:
								break;
							default:
								Logger.warn("StateEdit", "validateUIValues: bad arg type");
								break;
						}
					}

					// These codes keep a min and max pair on seek bars: code 106 uses bars 1 and
					// 2, the others bars 0 and 1. For example, bar 0 at 60 and bar 1 at 40 is
					// rejected with error 1336.
					if (actionCode == 140 || actionCode == 145 || actionCode == 103 ||
							actionCode == 104 || actionCode == 106 ||
							actionCode == 185 || actionCode == 180 || actionCode == 182)
					{
						int maxIndex, minIndex;

						if (actionCode == 106)
						{
							maxIndex = 2;
							minIndex = 1;
						}
						else
						{
							maxIndex = 1;
							minIndex = 0;
						}
						int min = argSeekBars[minIndex].getProgress();
						int max = argSeekBars[maxIndex].getProgress();

						if (min > max)
							canSave = Utils.showError(this, 1336);
					}
				}
			}

			if (canSave)
			{
				// The UI is copied into the action before the checks below, since they read the
				// action's args and devices.
				saveUiValues();

				if (action != null)
				{
					if (action.getCode() == 170)
					{
						// For code 170, an affected device on release "6.0" with location off asks
						// first; ProfileWarningHandler then finishes the save.
						if (Utils.isAffectedDevice() && "6.0".equals(Build.VERSION.RELEASE))
						{
							if (!LatLongUtil.isLocationEnabled(this))
							{
								AlertDialogBuilder.create(this,
											new ProfileWarningHandler(this),
											1213,
										StringResources.getString(this, 1161),
										R.string.button_label_ok,
										R.string.button_label_no,
										-1,
										0
										).show(this);

								return false;
							}
						}
					}
					else if (action.getCode() == 4)
					{
						// For code 4 with boolean arg 5 off and the adapter enabled, at least one
						// bonded device must match, or the user is asked to confirm.
						ArgValue bluetoothPairs = action.getBoolArg(5);
						if (bluetoothPairs != null && !bluetoothPairs.isOn())
						{
							BluetoothAdapter bta = BluetoothHelper.getAdapter(this);
							if (bta != null && bta.isEnabled())
							{
								// check that at least one paired device matches the configuration
								boolean foundAllDevices = false;

								for (BluetoothDevice bd : bta.getBondedDevices())
								{
									if (action.matchesDevice(this, bd))
									{
										foundAllDevices = true;
										break;
									}
								}

								if (!foundAllDevices)
								{
									AlertDialogBuilder.showConfirm(this,
									                 new BluetoothDeviceHandler(this),
									                 724);

									return false;
								}
							}
						}
					}
				}

				finishWithResult();
			}

			return canSave;
		}
		catch (NullPointerException e)
		{
			Logger.debug("StateEdit", "saveAndExit: npe");
			return false;
		}
	}

	/**
	 * Packs the action under "scntxt", the key onCreate reads, and finishes with RESULT_OK.
	 */
	final void finishWithResult()
	{
		Intent intent = new Intent();
		intent.putExtra("scntxt", action.pack(0).toBundle());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Row 4's text, passed as the filter for the calendar location and title lookups.
	 */
	private String getCellText()
	{
		return Utils.getText(argEdits[4]);
	}

	/**
	 * Lists the paired device names; with none, message 483 is shown instead. DeviceChoiceHandler
	 * takes the name or the address from the pick.
	 */
	private void showDevicePicker(int dialogId)
	{
		String[] devices = BluetoothHelper.getPairedDeviceNames(true, true);
		if (devices.length == 0)
			Utils.showMessage(this, 483);
		else
			ChoiceDialogBuilder.create(this, new DeviceChoiceHandler(this, dialogId), dialogId)
				.setItems(devices).show(this);
	}

	/**
	 * A missing Wi-Fi service or a null result list counts as no networks and shows message 1590.
	 * Each item shows the SSID, BSSID, frequency, capabilities and signal level. The handler gets
	 * the same list, so the picked index maps to its scan result.
	 */
	private void showWifiPicker(int dialogId)
	{
		final WifiManager wm = (WifiManager) SystemServices.get(StateEdit.this, Context.WIFI_SERVICE, "StateEdit", "getScanRes");

		List<ScanResult> scanResults = null;
		if (wm == null)
		{
			Logger.error("StateEdit", StringResources.getString(this, 512));
		}
		else
		{
			scanResults =  wm.getScanResults();
		}

		if (scanResults == null)
			scanResults = new ArrayList<ScanResult>();

		if (scanResults.size() == 0)
		{
			Utils.showMessage(this, 1590);
		}
		else
		{
			String[] items = new String[scanResults.size()];
			for (int i = 0; i < scanResults.size(); i++)
			{
				ScanResult sr = scanResults.get(i);
				StringBuilder name = new StringBuilder();
				name.append(sr.SSID).append("\nMac: ").append(sr.BSSID).append("\nFrequency: ").append(sr.frequency).append("\nCap: ").append(sr.capabilities).append("\n");

				// signal level on a scale of 0 to 9
				int signalStrength = WifiManager.calculateSignalLevel(sr.level, 10);
                name.append("Signal: " + signalStrength);

				items[i] = name.toString();
			}

			ChoiceDialogBuilder.create(this, new WifiChoiceHandler(this, scanResults, dialogId), dialogId)
				.setItems(items)
				.show(this);
		}
	}

	/**
	 * Home saves like back, but the validation result is ignored. Item 6 finishes without saving,
	 * item 7777 opens the state's help page, and item 8 reopens the type picker.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		boolean usedItem = true;

		switch(mi.getItemId())
		{
            case android.R.id.home:
                validateAndSave();
                break;
			case 6:
				finish();
				break;
			case 7777:
				HTMLView.launch(this, getHelpPath("sh", action.getHelpPage()), -1, HelpKind.Inform);
				break;
			case 8:
				showActionDialog();
				break;
			default:
				usedItem = onHelpItem(mi, "help/sh_index.html", "activity_stateedit.html");
		}

		return usedItem;
	}

	/**
	 * Stops whichever monitor the state type uses and unchecks the toggle so it matches.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (action != null)
		{
			int actionCode = action.getCode();
			if (actionCode == 7)
				toggleCellMonitor(false);
			else if (actionCode == 106)
				toggleSensorMonitor(false);
	   	}

		grabToggle.setChecked(false);
	}

	/**
	 * Only user changes update the value label, and the row is found by comparing the seek bar
	 * with each row's bar.
	 */
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
	{
		if (fromUser)
		{
			seekbar.requestFocus();

			for (int i = 0; i < 7; i++)
			{
				if (seekbar.equals(argSeekBars[i]))
				{
					argValueViews[i].setText(ArgHelper.getValueLabel(res, action.getCode(), i, seekbar.getProgress()));
					break;
				}
			}
		}
	}

	/**
	 * Hides the read-out first and unregisters any earlier listener, so at most one listener is
	 * registered. A start registers at game rate and shows the read-out only when registration
	 * succeeds; without a sensor manager or a magnetic sensor nothing is registered.
	 */
	private void toggleSensorMonitor(boolean start)
	{
		argValueViews[0].setVisibility(View.GONE);
		findViewById(R.id.cell_near_layout).setVisibility(View.GONE);

		SensorManager sensorMan = (SensorManager) SystemServices.get(this, Context.SENSOR_SERVICE, "StateEdit", "ssmfm");

		if (sensorMan == null)
		{
			Logger.error("StateEdit", "no sensor manager");
		}
		else
		{
			Sensor magnoSensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magnoSensor == null)
			{
				Logger.error("StateEdit", "no sensor");
			}
			else
			{
				if (sensorListener != null)
				{
					sensorMan.unregisterListener(sensorListener);
					sensorListener = null;
				}

				if (start)
				{
					sensorListener = new SensorEventHandler(this);
					boolean failed = !sensorMan.registerListener(sensorListener,
							magnoSensor,
							SensorManager.SENSOR_DELAY_GAME);
						if (failed)
						{
							Logger.warn("StateEdit", "no magnetic sensor, or couldn't enable");
							sensorListener = null;
						}
						else
						{
							argValueViews[0].setVisibility(View.VISIBLE);
							findViewById(R.id.cell_near_layout).setVisibility(View.VISIBLE);
						}
				}
			}
		}
	}

	/**
	 * The UI is copied into the action first, so the "tst" bundle also keeps edits not yet saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (action != null)
		{
			saveUiValues();

			outState.putBundle("tst", action.pack(0).toBundle());
		}
	}

	/**
	 * Copies each row into the action by arg type. Bundle args are left as they are, since the
	 * plugin result already set them. The conditions are copied only for code 165.
	 */
	private void saveUiValues()
	{
		int actionCode = action.getCode();

		action.setInverted(invertCheckBox.isChecked());

		if (actionCode == 165)
			action.setConditions(getConditions());

		for (int i = 0; i < action.getArgCount(); i++)
		{
			switch (action.getArgType(i))
			{
				case 5:
					break;
				case 0:
					int val = 0;
					String mode[] = ArgHelper.getChoices(res, actionCode, i);
					if (mode != null)
					{
						// A spinner stores its selected position as the value.
						val = spinners[i].getSelectedItemPosition();
					}
					else
					{
						if (ArgHelper.isSeekBar(actionCode, i))
							val = argSeekBars[i].getProgress();
						else
						{
							String s = Utils.getText(argEdits[i]);
							// a variable takes the place of the number
							if (s.length() > 0 && Utils.parseInt(s) == null)
							{
								action.getIntArg(i).setVariable(s);
								// The break leaves the switch without setArg, so the variable
								// stays in place of the number.
								break;
							}
							if (s.length() > 0)
								val = new Integer(s).intValue();
						}
					}
					action.setArg(i, val);
					break;

				case 1:
					String sText;
					// A "btn" tag takes the edit's raw text; every other tag goes through
					// Utils.getText.
					if (ArgHelper.getTag(action.getCode(), i).equals("btn"))
					{
						sText = argEdits[i].getText().toString();
					}
					else
						sText = Utils.getText(argEdits[i]);

					if (i == 4 && actionCode == 5)
					{
						// For row 4 of code 5, the first colon and the spaces around it are
						// collapsed, so "a : b" becomes "a:b".
						sText= sText.replaceFirst("\\s*:\\s*", ":");
					}
					else if (actionCode == 7)
					{
						// remove indicator of current cell if applicable
						sText = sText.replace(" <", "").trim();
					}

					action.setArg(i, sText);
					break;
				case 3:
					action.setArg(i, argCheckBoxes[i].isChecked());
					break;
				default:
					Logger.warn("StateEdit", "onClick: bad arg type");
					break;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar)
	{
		// When a bar drag starts, a focused condition edit loses its focus.
		View setFocusIfTextEntered = findFocusedEdit(action);
		if (isConditionView(setFocusIfTextEntered))
		{
			setFocusIfTextEntered.clearFocus();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar)
	{
	}

	// the picker dismissed: the form comes back with the picked state
	static class DismissHandler implements DialogInterface.OnDismissListener
	{
		private final StateEdit editor;
		private final View pane;
		private final EventTypePopup picker;

		DismissHandler(StateEdit editor, View pane, EventTypePopup picker)
		{
			this.editor = editor;
			this.pane = pane;
			this.picker = picker;
		}

		public void onDismiss(DialogInterface d)
		{
			pane.setVisibility(View.VISIBLE);
			editor.dialog = null;
			editor.onStatePicked(picker.chosenId());
		}
	}

	// the picker cancelled: a new state is given up; an existing one is shown as it was
	static class CancelHandler implements DialogInterface.OnCancelListener
	{
		private final StateEdit editor;
		private final View pane;

		CancelHandler(StateEdit editor, View pane)
		{
			this.editor = editor;
			this.pane = pane;
		}

		public void onCancel(DialogInterface d)
		{
			pane.setVisibility(View.VISIBLE);
			if (editor.action == null)
			{
				editor.setResult(RESULT_CANCELED);
				editor.finish();
			}
		}
	}

	// a picked item goes into the edit of the row that asked for it
	static class IndexedChoiceHandler extends Handler
	{
		private final StateEdit editor;
		private final int dialogId;

		IndexedChoiceHandler(StateEdit editor, int dialogId)
		{
			this.editor = editor;
			this.dialogId = dialogId;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Logger.debug("StateEdit", "picked from " + dialogId + ": " + msg.obj);
			// argIndex is read when the pick arrives, so the row set before the dialog opened
			// receives it.
			Utils.setText(editor.argEdits[editor.argIndex], (String) msg.obj);
		}
	}

	// a picked Bluetooth device class goes into the row that asked for it
	static class ConnectedDeviceHandler extends Handler
	{
		private final StateEdit editor;

		ConnectedDeviceHandler(StateEdit editor)
		{
			this.editor = editor;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Utils.setText(editor.argEdits[editor.argIndex], (String) msg.obj);
		}
	}

	// a picked paired device ("name\naddress"): its name (dialog 1522) or its address (dialog 728)
	static class DeviceChoiceHandler extends Handler
	{
		private final StateEdit editor;
		private final int dialogId;

		DeviceChoiceHandler(StateEdit editor, int dialogId)
		{
			this.editor = editor;
			this.dialogId = dialogId;
		}

		@Override
		public void handleMessage(Message msg)
		{
			String[] nameAndAddress = ((String) msg.obj).split("\n");
			// Dialog 728 takes the last line and any other dialog the first; a one-line entry
			// gives the same text either way.
			String value = dialogId == 728 ? nameAndAddress[nameAndAddress.length - 1] : nameAndAddress[0];
			Utils.setText(editor.argEdits[editor.argIndex], value);
		}
	}

	// a picked Wi-Fi network: its SSID (dialog 1897) or its MAC (dialog 644)
	static class WifiChoiceHandler extends Handler
	{
		private final StateEdit editor;
		private final List<ScanResult> results;
		private final int dialogId;

		WifiChoiceHandler(StateEdit editor, List<ScanResult> results, int dialogId)
		{
			this.editor = editor;
			this.results = results;
			this.dialogId = dialogId;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// msg.what indexes the scan list, whose order matches the dialog items.
			ScanResult picked = results.get(msg.what);
			Utils.setText(editor.argEdits[editor.argIndex], dialogId == 644 ? picked.BSSID : picked.SSID);
		}
	}

	// a picked task name goes into its row
	static class ListSelectHandler extends Handler
	{
		private final StateEdit editor;
		private final int row;

		ListSelectHandler(StateEdit editor, int row)
		{
			this.editor = editor;
			this.row = row;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Utils.setText(editor.argEdits[row], (String) msg.obj);
		}
	}

	// a cell picked from the cell history ("time cellId ...") joins the cell list
	static class TaskPickerHandler extends Handler
	{
		private final StateEdit editor;

		TaskPickerHandler(StateEdit editor)
		{
			this.editor = editor;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The text is reloaded first, so cells typed by hand are kept. The picked cell then
			// joins with signal 0; a cell already listed keeps its place with its signal set to 0.
			editor.loadCellsFromText();
			editor.recordCell(((String) msg.obj).split("\\s+")[1], 0);
			editor.updateCellDisplay();
		}
	}

	// the telephony reports while the cell scan runs: the signal is kept, the cells updated
	static class PhoneStateHandler extends Handler
	{
		private final StateEdit editor;

		PhoneStateHandler(StateEdit editor)
		{
			this.editor = editor;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Messages that arrive after onDestroy are ignored.
			if (editor.action == null)
				return;
			if (msg.what == PhoneStateListenerCommon.SIGNAL)
				editor.signalStrength = msg.arg1;
			if (msg.what != PhoneStateListenerCommon.CALL_STATE)
				editor.updateCells();
		}
	}

	// the magnetic field read-out: the field's strength in microtesla in row 0
	static class SensorEventHandler implements SensorEventListener
	{
		private final StateEdit editor;

		SensorEventHandler(StateEdit editor)
		{
			this.editor = editor;
		}

		public void onSensorChanged(SensorEvent event)
		{
			float x = event.values[0], y = event.values[1], z = event.values[2];
			// The value is the rounded length of the field vector, so readings (3, 4, 0) give 5.
			editor.argValueViews[0].setText(String.valueOf(Math.round(Math.sqrt(x * x + y * y + z * z))));
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	}

	// the answer to the location-off warning: OK opens the location settings (the state is saved on
	// return, request 2); No saves at once
	static class ProfileWarningHandler implements DialogInterface.OnClickListener
	{
		private final StateEdit editor;

		ProfileWarningHandler(StateEdit editor)
		{
			this.editor = editor;
		}

		public void onClick(DialogInterface d, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
				editor.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
			else
				editor.finishWithResult();
		}
	}

	// no paired device matches: saving anyway is confirmed
	static class BluetoothDeviceHandler implements DialogInterface.OnClickListener
	{
		private final StateEdit editor;

		BluetoothDeviceHandler(StateEdit editor)
		{
			this.editor = editor;
		}

		public void onClick(DialogInterface d, int which)
		{
			// Any other answer leaves the editor open.
			if (which == DialogInterface.BUTTON_POSITIVE)
				editor.finishWithResult();
		}
	}
}
