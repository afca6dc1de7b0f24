/*
 * Edits one event's settings in an activity and returns them to the caller as a packed bundle
 * under "scntxt", the same key onCreate reads its input from. The event type comes from the popup
 * in showEventPopup or from the incoming bundle; setEventType then builds the rows, and
 * refreshRows shows each argument row as a text field, spinner, checkbox, app picker or bundle
 * summary, depending on the argument's type. validateAndSave checks the inputs, copies them into
 * the event with readEventFromUi and only then calls finishWithResult. argIndex records which row
 * a picker result belongs to, so onClick must set it before the picker opens. For event 3000, held
 * key presses switch accelerometer listening on and off, short presses add samples, and the
 * samples become the text of row 1.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class EventEdit extends HasArgsEdit
    implements SensorEventListener, AdapterView.OnItemSelectedListener
{
	private static final String MYNAME = "EventEdit";

    /**
     * Sensor recording states: STOPPED means no listener is registered, IDLE means one is
     * registered but no usable reading has come yet, and RECORDING means samples are being
     * collected.
     */
    private static int
    	STATE_IDLE = 0, 
    	STATE_RECORDING = 2, 
    	STATE_STOPPED = 3;

    private LinearLayout priorityLayout, abortLayout;
    private CheckBox abortCheckBox;
    private Spinner prioritySpinner;

    /**
     * The event being edited. It is null until a type is picked or a bundle is loaded, and nearly
     * every method reads it.
     */
    ExtraSource event;

    /**
     * Starts as STOPPED, so onPause only unregisters a listener that setSensorListening actually
     * registered.
     */
    private int sensorState = STATE_STOPPED;
    /**
     * The latest accelerometer reading from onSensorChanged, copied into the sample lists whenever
     * recordSample runs.
     */
    private float accelX, accelY, accelZ;
    /**
     * Three parallel lists, one per axis, where index n of each list is the same sample. They hold
     * boxed Floats and are rebuilt each time listening starts.
     */
    private List xSamples, ySamples, zSamples;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Sets the visibility and contents of the argument rows from the event. A startRow of -1
	 * refreshes every row, hides the unused rows up to 7 and rebuilds the options menu. Any other
	 * value refreshes only that row, e.g. startRow 2 handles row 2 alone, with endRow 3.
	 */
	private void refreshRows(int startRow)
	{
		int evType = event.getCode();

        getActionBar().setSubtitle(event.getName());

		int priVisibility = View.GONE;
		int abortVisibility = View.GONE;

        boolean beginnerMode = Settings.isBeginnerMode(prefs);

		// Priority and abort are never shown in beginner mode. Abort is only offered when priority
		// is shown as well.
		if (!beginnerMode)
		{
			if (ButtonTypes.hasPriority(evType) && evType != 448)
			{
				priVisibility = View.VISIBLE;
				prioritySpinner.setSelection(event.getPriority(), true);

			    if (ButtonTypes.canAbort(evType))
			    {
			        abortCheckBox.setChecked(event.isAbort());
			        abortVisibility = View.VISIBLE;
			    }
			}
		}

		priorityLayout.setVisibility(priVisibility);
        abortLayout.setVisibility(abortVisibility);

	    int row, endRow;

	    if (startRow == -1)
	    {
	        row = 0;
	        endRow = event.getArgCount();
	    }
	    else
	    {
	        row = startRow;
	        endRow = row + 1;
	    }

	    for (; row < endRow; row++)
	    {
	        int pickVis = View.GONE;
	        int appRowVis = View.GONE;
	        int labelVis = View.GONE;
	        int checkBoxVis = View.GONE;
	        int spinnerVis = View.GONE;
	        int editVis = View.GONE;
	    	int valueVis = View.GONE;
	    	int dialogVis = View.GONE;
	    	int bundleVis = View.GONE;
	        int rowVis = View.VISIBLE;

	        // A single-row refresh can reach a row past the argument count. That row's controls
	        // all stay hidden, but the row itself stays visible unless a rule below hides it.
	        if (row < event.getArgCount())
	        {
	            labels[row].setText(event.getArgLabel(getResources(), row));

	            // every used row shows its label
	            labelVis = View.VISIBLE;

	            switch (event.getArgType(row))
	            {
	            case 0: // number
	                {
	                    String [] constants = ButtonTypes.getArgChoices(getResources(), evType, row);
	                    ArgItem evtField = event.getIntArg(row);

	                    // A number with no choice list is edited as text limited to 10 characters.
	                    // The text shows, in this order, a variable name, the set value, or the
	                    // type's default.
	                    if (constants == null) // non-choice field
	                    {
	                        argEdits[row].setLines(1);
	                        argEdits[row].setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
	                        if (evtField.isVariable())
	                            argEdits[row].setText(evtField.getVariable());
	                        else if (evtField.isSet())
	                        {
	                            // For event 8, row 1 stores -1 to mean no value, so it is shown
	                            // blank. readEventFromUi turns a blank back into -1 for the same
	                            // row, so the value survives an edit unchanged.
	                            if ((evType == 8) && (row == 1))
	                            {
	                            	if (evtField.getValue() == -1)
		                                argEdits[row].setText("");
	                            	else
	                            		argEdits[row].setText(evtField.getValueString());
	                            }
	                            else
	                            {
	                                argEdits[row].setText(evtField.getValueString());
	                            }
	                        }
	                        else
	                        {
	                            int val = ButtonTypes.getArgDefault(evType, row); 

	                            // Integer.MIN_VALUE as a default means there is none, so the field
	                            // starts empty instead of showing that number.
	                            if (val == Integer.MIN_VALUE) // undefined
	                                argEdits[row].setText("");
	                            else
	                                argEdits[row].setText(String.valueOf(val));
	                        }

	                        // Optional numbers get hint 303. validateAndSave accepts them empty
	                        // and saves them as 0.
	                        if (!ButtonTypes.isNumArgRequired(evType, row))
	                        	argEdits[row].setHint(StringResources.getString(this, 303));
	                        	
	    	    		    SystemServices.setInputType(argEdits[row], InputType.TYPE_CLASS_NUMBER);

		                    editVis = View.VISIBLE;
	                    }
	                    else // choice type
	                    {
		                    spinnerVis = View.VISIBLE;

		                    // The spinner position is the stored integer itself. For event 3001,
		                    // when nothing is set yet, rows 1 and 2 both start at position 2.
		                    int spinSel = evtField.getValue();

		                    if (!evtField.isSet() && (evType == 3001))
		                    {
		                        if (row == 1)
		                            spinSel = 2;
		                        else if (row == 2)
		                            spinSel = 2;
		                    }

		                    setupSpinner(row, constants, spinSel);
	                    }
	                }
	                break;

	            case 1: // string
	                {
	        			String stem = ButtonTypes.getArgStem(evType, row);
	        			
	                    String s = event.getStringArg(row).getValue();

	        			int lines = 2;

	                    int it = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
	                    
	                    // Text starts with sentence capitalisation. These stems drop it, and every
	                    // string field turns suggestions off.
	                    if (stem.equals("p") || stem.equals("sms") || stem.equals("var") || stem.equals("uvar") ||
	                    		stem.equals("f") || stem.equals("t") || stem.equals("ncat"))
	        				it = InputType.TYPE_CLASS_TEXT;

	                    it |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

	        			// The dialog button is not offered for event 3000 or the file events, and is
	        			// removed in beginner mode further down.
	        			if ((evType != 3000) && (ButtonTypes.getCategory(evType) != ButtonTypes.CATEGORY_FILE))
	        				dialogVis = View.VISIBLE;

	        			// The "acc" row cannot be typed into; onKeyDown fills it with samples.
	        			// Locking the orientation stops the screen from rotating while the device
	        			// is being moved to record.
	        			if (stem.equals("acc"))
	        			{
	        				argEdits[row].setFocusable(false);
	        			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	        				argEdits[row].setHint(StringResources.getString(this, 863));
	        				lines = 7;
	        			}
	        			else
	        			{
		                    argEdits[row].setFocusable(true);

		        			// Only these stems get a pick button, and onClick opens a different
		        			// picker for each of them.
		        			if (stem.equals("p") || stem.equals("sms") || stem.equals("f") || stem.equals("m") || stem.equals("ncat"))
		        				pickVis = View.VISIBLE;

		        			if (!ButtonTypes.isStringArgRequired(evType, row))
		        				argEdits[row].setHint(StringResources.getString(this, 303));
		        			else
		        				argEdits[row].setHint("");

		        			// An empty variable field starts with "%" so the user types on after
		        			// it.
		        			if ((stem.equals("var") || stem.equals("uvar")) && (s.length() == 0))
		        				s = "%";
	        			}

	                    // lines is either 2 or 7 here, so the multi-line flag is added for every
	                    // string row.
	                    if (lines > 1)
	                        it |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

	    		    	SystemServices.setInputType(argEdits[row], it);
	                    super.setArgLines(row, lines);
	                    argEdits[row].setText(s);

	                    editVis = View.VISIBLE;
	                }
	                break;

	            case 2: // app
	                {
	                    Drawable icon = null;
	                    AppSelection appTarget = event.getAppArg(row);

	                    // An unset app shows no name, and its icon falls back to the theme's
	                    // generic app icon.
	                    if (appTarget.isSet())
	                    {
	                    	valueVis = View.VISIBLE;
	                        argValueViews[row].setText(appTarget.getDisplayName());
	                        icon = appTarget.getIcon(getPackageManager());
	                    }

	                    if (icon == null)
	                        icons[row].setImageResource(AttrUtil.getResourceId(this, R.attr.iconContextApp));
	                    else
	                        icons[row].setImageDrawable(icon);

	                    appRowVis = View.VISIBLE;
	                }
	                break;

	            case 3: // checkbox
	                {
	                	ArgValue cBox = event.getBoolArg(row);

	                	boolean checked = false;

	                	if (cBox.isSet())
	                	    checked = cBox.isOn();

	                    argCheckBoxes[row].setChecked(checked);

	                    checkBoxVis = View.VISIBLE;
	                }
	                break;

	            case 5: // bundle

	                BundleSource source = event.getBundleArg(row);

	                argValueViews[row].setText(event.getBundleArg(row).getBlurb());

					CodeNames.styleBlurb(argValueViews[row], source.getStatus());

					valueVis = View.VISIBLE;

					// Only the first row of a plugin event gets a configure button. It opens the
					// plugin's editor, and the result comes back as request 1.
					if (ButtonTypes.isPlugin(evType) && (row == 0))
						bundleVis = View.VISIBLE;

	                break;

	            default:
	        	    Logger.error(MYNAME, "setUIFromEvent: bad arg type");
	        	    break;
	            }
	        }

	        // hide rows that don't apply
	        if (ButtonTypes.isPlugin(evType) && (row != 0))
	            rowVis = View.GONE;
	        else if ((evType == 447) && (row == 2) && (spinners[0].getSelectedItemPosition() > 1))
	            rowVis = View.GONE;
	        else if ((evType == 461) && (row > 1) && !Capabilities.hasWifi(this))
	        	rowVis = View.GONE;
	        else if (((evType == 461) || (evType == 464)) && (row == 5) && !Capabilities.hasTether(this))
	        	rowVis = View.GONE;

			// Beginner mode removes the variable dialog button even from rows where the string
			// case showed it.
			if (beginnerMode)
				dialogVis = View.GONE;

	        // now apply all
	        chooseButtons[row].setVisibility(pickVis);
	        labels[row].setVisibility(labelVis);
	        argEdits[row].setVisibility(editVis);
	        varButtons[row].setVisibility(dialogVis);
	        iconFrames[row].setVisibility(appRowVis);
	        argValueViews[row].setVisibility(valueVis);
	        spinners[row].setVisibility(spinnerVis);
	        argRows[row].setVisibility(rowVis);
	        argTestButtons[row].setVisibility(View.GONE);
	        argConfigButtons[row].setVisibility(bundleVis);
	        argCheckBoxes[row].setVisibility(checkBoxVis);

	        // Called after the visibility changes so that the base class can adjust the row to the
	        // controls now shown.
	        updateArgVisibility(row);
	    }

	    // row now equals the argument count, so this hides every row after the event's last
	    // argument.
	    if (startRow == -1)
	        for (; row < 7; row++)
	            argRows[row].setVisibility(View.GONE);

        if (startRow == -1)
        	invalidateOptionsMenu();
    }

	/**
	 * Adds the latest reading to all three lists at once, which keeps them the same length. The
	 * short vibration confirms that the sample was taken.
	 */
	private void recordSample()
	{
        Utils.vibrate(this, 50, false);
        xSamples.add(accelX);
        ySamples.add(accelY);
        zSamples.add(accelZ);
	}

	/**
	 * Registers or unregisters this activity for accelerometer readings at the fastest rate. If
	 * the sensor service or the accelerometer is missing, an error is shown and the state stays as
	 * it was.
	 */
	private void setSensorListening(boolean listen)
    {
    	SensorManager sm = (SensorManager)SystemServices.get(this, Context.SENSOR_SERVICE, "EventEdit", "sss");
    	if (sm == null)
    	{
    		Utils.showError(this, 1169);
    		return;
    	}

    	Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    	if (s == null)
    	{
    		Utils.showError(this, 1134, StringResources.getString(this, 263));
    		return;
    	}
    	else if (listen)
    	{
    		// The lists are only replaced after registration succeeds. The state becomes IDLE, and
    		// onSensorChanged moves it to RECORDING on the first usable reading.
    		if (sm.registerListener(this, s, SensorManager.SENSOR_DELAY_FASTEST))
    		{
    			xSamples = new ArrayList();
    			ySamples = new ArrayList();
    			zSamples = new ArrayList();
    			sensorState = STATE_IDLE;
    		}
    		else
    			Utils.showError(this, 1134, StringResources.getString(this, 263));
    	}
    	else
    	{
    		sensorState = STATE_STOPPED;
    		sm.unregisterListener(this);
    	}
    }

	/**
	 * Opens the app's settings activity at the given tab with the given flags. Both the menu item
	 * and the settings prompt open tab 1 with flags 1.
	 */
	private void openSettings(int tabNo, int flags)
	{
		Intent i = new Intent(this, Settings.class);
		i.putExtra("tno", tabNo);
		i.putExtra("flags", flags);
		startActivity(i);
	}

	/**
	 * Checks every argument and returns true only after the event has been saved and the activity
	 * finished. It returns false when a check fails, when an access prompt is shown instead, or
	 * when a NullPointerException is caught.
	 */
	private boolean validateAndSave()
	{
		try
		{
			boolean valid = true;

			// set when an argument check reports a problem
			boolean failed = false;

			int evType = event.getCode();

			for (int i = 0; i < event.getArgCount(); i++)
			{
				String label = Utils.getText(labels[i]) + " ";

				String val = Utils.getText(argEdits[i]);

				// The breaks inside this switch leave only the switch. failed is what stops the
				// loop over the rows after the first error.
				switch (event.getArgType(i))
	            {
	                case 0: // number
	                	{
	                        String [] items = ButtonTypes.getArgChoices(getResources(), evType, i);

	                        if ((items == null))
	                        {
		                        Integer n = null;
		                        // A value that does not parse as a number, such as a variable
		                        // name, leaves n null and skips the range check.
		                        if (val.length() != 0)
			                        n = Utils.parseInt(val);
		                        else
		                        {
		                            if (!ButtonTypes.isNumArgRequired(evType, i))
		                            {
		                                n = 0;
		                            }
		                            else
		                            {
		                                valid = Utils.showError(this, 320, label);
		                                failed = true;
		                                break;
		                            }
		                        }

			                    if (n != null)
			                    {
			                        int max = ButtonTypes.getArgMax(evType, i);
			                        int min = ButtonTypes.getArgMin(evType, i);
			                        
			                        // Both limits are included. With min 0 and max 100, an entry
			                        // of 150 fails and the message ends in "(0-100)".
			                        if (!((n >= min) && (n <= max)))
			                        {
			                            valid = Utils.showMessageText(this, label + StringResources.getString(this, 77) + " " + "(" + min + "-" + max + ")");
			                            failed = true;
			                            break;
			                        }
			                    }
	                        }
	                    }
		                
	                    break;
	                case 1: // string
	                	
	                	// A string is required either by its type or, for event 3050, when the
	                	// first field holds built-in variable name 77.
	                	if ((val.length() == 0) && 
	                		(ButtonTypes.isStringArgRequired(evType, i) || ((evType == 3050) && Utils.getText(argEdits[0]).equals(VariableStore.getBuiltInName(77)))))
                		{
                		    Utils.showError(this, 763, label);
                		    valid = false;
                		    failed = true;
                		    break;
                		}

	                	if ((evType == 3000))
	                	{	
	                    	// The sample text in row 1 is only parsed to check it; the three lists
	                    	// passed in are thrown away.
	                    	if (!ButtonTypes.parseSamples(Utils.getText(argEdits[1]), new ArrayList(), new ArrayList(), new ArrayList()))
		                	{
                        		Utils.showError(this, 1067);
		                	    valid = false;
		                	    failed = true;
		                	    break;
	                    	}
	                	}

	                	if (VariableStore.hasBadVariable(val))
	                	{
                		    Utils.showError(this, 1426, label);
                		    valid = false;
                		    failed = true;
                		    break;
	                	}
	                	
	                	break; 

	                case 5: // bundle
	            		if (!event.getBundleArg(i).isValid())
	            		{
	                		valid = Utils.showError(this, 877);
	                		failed = true;
	                		break;
	            		}

	                    break;
	                }

				if (failed)
					break;
			}

			// Only checked when every row passed: for events 3050 and 3060, a plain variable name
			// in the first field must also be a valid reference.
			if (!failed)
			{
				String arg0 = Utils.getText(argEdits[0]);

				if (((evType == 3050) || (evType == 3060)) && VariableStore.isPlainVariable(arg0) && !VariableStore.isValidVariableRef(arg0))
				{
					Utils.showError(this, 830);
					valid = false;
				}
			}

			if (valid)
			{
		        // The UI values are copied into the event before the access checks, so the event
		        // that a prompt's listener later saves already holds them.
		        readEventFromUi();

		        if ((event != null) && ButtonTypes.needsAccessibility(event.getCode()) && !MyAccessibilityService.isRunning())
			    {
		            // Instead of saving, this returns false and shows a prompt. The listener saves
		            // the event after any answer, and OK also opens the accessibility settings.
		            AlertDialogBuilder.create(this,
		                                 new AccessibilityPromptListener(this),
		                                 1817,
		                                 StringResources.getString(this, (event.getCode() == 2000) ? 1896 : 981), 
		                                 R.string.button_label_ok, R.string.button_label_no, -1, 0).show(this);
		            return false;
			    }

		        if ((event != null) && ButtonTypes.needsSpecialAccess(event.getCode()) && !Capabilities.isAccessGranted(this))
			    {
		            AlertDialogBuilder.create(this,
		                                 new AccessPromptListener(this),
		                                 851,
		                                 StringResources.getString(this, 1061),
		                                 R.string.button_label_ok, R.string.button_label_no, -1, 0).show(this);
		            return false;
			    }

				// now we definitely save
				finishWithResult();

				return true;
			}
		}
		catch (NullPointerException e)
		{
			Logger.debug(MYNAME, "saveAndExit: npe");
		}

		return false;
	}
	
	/**
	 * Sets or creates the event with the chosen type and rebuilds the rows. A choice of -1 changes
	 * nothing. It returns false when the type has no arguments, no argument spec and no priority,
	 * in which case there is nothing to edit and the event is returned at once.
	 */
	final boolean setEventType(int selectedId)
    {
		boolean OK = true; 
    	
    	if ((selectedId != -1))
    	{
    		if (event == null)
          	{
           		event = new ExtraSource(selectedId);
          	}
    		else
    			event.setCode(selectedId);

    		invalidateOptionsMenu();

            if ((event.getArgCount() == 0) && (ButtonTypes.getArgSpec(selectedId) == null) && !ButtonTypes.hasPriority(selectedId))
    		{
    			OK = false;
    			finishWithResult();
    		}	
    		else
    		{
    			refreshRows(-1);

    			// For events 3000 and 3001, message 1975 is shown while the preferences still have
    			// no "accMax" key.
    			if (((selectedId == 3001) || (selectedId == 3000)) &&
    					(!prefs.contains("accMax")))
    				Utils.showMessage(this, 1975, 783, 1);
    		}
    	}
    	
    	return OK;
    }	
	
    /**
     * Packs the event into the result intent and closes the activity. Callers must have called
     * readEventFromUi first, or the edits on screen are lost.
     */
    final void finishWithResult()
    {
		Intent i = new Intent();
		i.putExtra("scntxt", event.pack(0).toBundle());
		setResult(RESULT_OK, i);
		finish();
    }
    
    /**
     * Copies the values on screen into the event. Both validateAndSave and onSaveInstanceState
     * call it before the event is packed.
     */
    private void readEventFromUi()
    {
    	// hidden priority and abort controls keep the event's own values
    	if (priorityLayout.getVisibility() == View.VISIBLE)
    		event.setPriority(prioritySpinner.getSelectedItemPosition());
    	if (abortLayout.getVisibility() == View.VISIBLE)
    		event.setAbort(abortCheckBox.isChecked());

		int evType = event.getCode();

	    for (int i = 0; i < event.getArgCount(); i++)
	    {
	    	String s = Utils.getText(argEdits[i]);

	    	switch (event.getArgType(i))
	        {
	    	    case 0: // number
	    	    	{
		    	    	// Integer.MAX_VALUE marks that no integer should be written. That covers
		    	    	// the case where the text is a variable name, which is stored with
		    	    	// setVariable instead.
		    	    	int argVal = Integer.MAX_VALUE; // impossible val
		    	    	
	                    boolean haveSpinner = ButtonTypes.getArgChoices(getResources(), evType, i) != null;

	                    if (haveSpinner)
			    	    	argVal = spinners[i].getSelectedItemPosition();
			    		else if (s.length() == 0)
			    		{
			    			if ((evType == 8) && (i == 1))
			    				argVal = -1;
			    			else
			    				argVal = 0;
			    		}
			    		else
			    		{
			    			Integer num = Utils.parseInt(s);

			    			if (num == null) 
			    			{
			    				event.getIntArg(i).setVariable(s);
			    				argVal = Integer.MAX_VALUE;
			    			}
			    			else
			    				argVal = num.intValue();
			    		}

		    	    	if (argVal != Integer.MAX_VALUE)
			    			event.setArg(i, argVal);
			    	}
			    	break;

	    	    case 1: // string
			    	event.setArg(i, s);  
	    	    	break;

	    	    case 2: // app
	    	    	// An app row left unset is saved with empty package and class names and "*" as
	    	    	// its label.
	    	    	if ((!event.getAppArg(i).isSet()))
	    	    		event.setAppArg(i, "", "", "*");
	    	    	break;

	    	    case 3: // checkbox
	    	    	event.setArg(i, (argCheckBoxes[i].isChecked()));

				case 5: // bundle
		            break;

	    	    default:
	    	    	Logger.error(MYNAME, "edit: setEventFromUI: bad arg type");
	    	    	break;
	        }
	    }
    }

	/**
	 * Shows the event type popup over a hidden main view. Dismissing it without a choice, or
	 * cancelling it, ends the activity as cancelled. A choice goes to setEventType, which may
	 * finish the activity itself.
	 */
	private void showEventPopup()
	{
		final View mainView = findViewById(R.id.content_scroller);

	    final EventTypePopup ep = new EventTypePopup(this);
	    
	    if (event != null)
	    	ep.setCurrentType(event.getCode());
	    
	    // A new event opens the popup in its new-event state; an existing one opens at its own
	    // category.
	    if (event == null)
	    	ep.setNew(true);
	    else
	    	ep.showCategory(false, ButtonTypes.getCategory(event.getCode()));

	    ep.setOnDismissListener(new OnDismissListener()
	    {
	        public void onDismiss(DialogInterface dialog)
	        {
	        	if (ep.chosenId() == -1)
	        	{
	        		setResult(RESULT_CANCELED);
	        		finish();
	        	}
	        	else
	        	{
	        		// When setEventType has already finished the activity, there is no need to
	        		// show the main view again.
	        		if (!setEventType(ep.chosenId()))
	        			return;
	        	}
	        	
	        	mainView.setVisibility(View.VISIBLE);

	    	    dialog = null;       	
	        }
	    });    	
	    
	    ep.setOnCancelListener(new OnCancelListener()
	    {
	        public void onCancel(DialogInterface dialog)
	        {
	        	mainView.setVisibility(View.VISIBLE);

	    	    dialog = null;       	
	    	    
        		setResult(RESULT_CANCELED);
        		finish();
	        }
	    });

	    mainView.setVisibility(View.INVISIBLE);
	    
	    ep.show();

	    dialog = ep;       	
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent i) 
	{ 
		super.onActivityResult(requestCode, resultCode, i);

    	// Results are sent by request code: contact picks, 1 for the plugin editor, 7 for the file
    	// picker and 6 for app selection. All but the plugin editor write to row argIndex.
    	if (ContactPicker.isContactRequest(requestCode))
    	{
    		if (!ContactPicker.handleResult(requestCode, resultCode, i, getContentResolver(), argEdits[argIndex], 2, false))
   		    	Utils.showWarning(this, 1175);
    	}
    	else if (requestCode == 1)
		{
        	// Request 1 returns from the plugin editor. Its bundle always belongs to argument 0,
        	// which is why argIndex is reset.
        	argIndex = 0;
   		    
	        if (resultCode == RESULT_OK)
		    {
		        Bundle b = CodeNames.getResultBundle(i);

		        if (b != null)
		        {
			       	if (CodeNames.isValidBundle(b))
		        	{
			        	event.setBundleArg(0, b);
			        	CodeNames.applyPluginInfo(event, event.getCode(), CodeType.Event);

				        // After the plugin bundle and its info are applied, rows 0, 2 and 1 are
				        // refreshed one at a time, in that order.
				        refreshRows(argIndex);

				        refreshRows(2);
				        refreshRows(1);
		        	}
			       	else
		   		    	Utils.showError(this, 1315);
		        }
		    }    
	        else if (resultCode == RESULT_CANCELED)
	        	Logger.debug(MYNAME, "Cancelled");
	        else
	        	Logger.debug(MYNAME, "R: " + resultCode);	
	        
		}
		else if (requestCode == 7)
		{
			if (resultCode == RESULT_OK) 
			{
				Bundle extras = i.getExtras();

				String filename = extras.getString("path");

				// The picked path goes to the row that opened the picker, and that row's stem is
				// passed along with it.
				setPathArg(filename, ButtonTypes.getArgStem(event.getCode(), argIndex), false);
			}
		}
		else if (requestCode == 6)
		{
			if (resultCode == RESULT_OK) 
			{
			    AppSelection stc = new AppSelection(new BundleReader(i.getBundleExtra("ssc")));
			    
			    // An empty selection clears the row's app. Otherwise only the first picked app is
			    // kept.
			    if (stc.getCount() == 0)
		    		event.getAppArg(argIndex).clear();
			    else
			    {
			    	event.setAppArg(argIndex, stc.getFirstPackage(), stc.getFirstClassName(), stc.getFirstLabel());
			    }

	            refreshRows(argIndex);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// The clicked view is matched against each row's controls in turn. argIndex records which
		// row a picker result should go to.
		for (int row = 0; row < 10; row++)
		{
			if (view == argConfigButtons[row])
			{
				argIndex = 0;

				Intent i = CodeNames.getEditIntent(this, CodeType.Event, event.getBundleArg(0), event.getCode(), null);

				if (i != null)
				    startActivityForResult(i, 1);
			}
			else if (view == chooseButtons[row])
	        {
	    	    // Focus moves to the row's field first, so the contact picker and the choice
	    	    // dialogs act on the field of the row that was clicked.
	    	    argEdits[row].requestFocus();

	    	    String stem = ButtonTypes.getArgStem(event.getCode(), row);

				if (stem.equals("p") || stem.equals("sms"))
				{
					ContactPicker.pick(this, argEdits[row], true);
					argIndex = row;
				}
	            else if (stem.equals("ncat"))
	            {
					argIndex = row;
	            	ChoiceDialogBuilder.create(this, new CategoryChoiceListener(this), 1515)
	                                 .setItems(StringResources.getStringArray(getResources(), Capabilities.categoryNames)).show(this);
	            }
				else if (stem.equals("m"))
				{
					argIndex = row;
                    showTasks(new MediaPickListener(this), getTaskStore());
				}
				else if (stem.equals("acc"))
				{
					Utils.showMessage(this, 863);
				}
				else if (stem.equals("f"))
				{
					showFilePicker(row, FileKind.File, null);
				}
	        }
	        else if (view == varButtons[row])
			{	
	        	argEdits[row].requestFocus(); // this seems to ensure constructs like %x:s% are stored before dialog
	        	
        	    // Events 3050 and 3060 open the variable dialog with title 891 for the first row.
        	    // Every other row and event uses title 1642.
        	    if ((event.getCode() == 3050) || (event.getCode() == 3060))
        	    {
            	    if (row == 0)
            	    {
            	    	showVariableDialog(891, false, event, null);
            	    }
            	    else
            	    	showVariableDialog(1642, false, event, null);
        	    }
        	    else
            	    showVariableDialog(1642, false, event, null);
			}
			else if (view == icons[row])
			{
				// Only rows whose argument is an app open app selection, and the result arrives as
				// request 6 for row argIndex.
				if (event.getArgType(row) == 2)
				{
					argIndex = row;
					Intent i = AppSelect.createIntent(true, false, false, false, event.getCode() == 2000, false, null, null);
					startActivityForResult(i, 6);
				}
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreateWithLayout(savedInstanceState, R.layout.eventedit);

	    setTitle(StringResources.getString(this, 275)); 

        priorityLayout = (LinearLayout)findViewById(R.id.pri_layout);
        abortLayout = (LinearLayout)findViewById(R.id.abort_layout);

        // Seven argument rows are built, which matches the 7 used by refreshRows and the listener
        // loop below. extraFlag chooses which set of controls the rows get.
        buildArgLayouts(7, extraFlag ? 40559 : 7791);

		for (int row = 0; row < 7; row++)
			argConfigButtons[row].setOnClickListener(this);

		abortCheckBox = (CheckBox)findViewById(R.id.abort_checkbox); 

		prioritySpinner = (Spinner)findViewById(R.id.priority_spinner); 
        prioritySpinner.setAdapter(Utils.makeArrayAdapter(this, 63));

        Utils.setViewText(this, R.id.priority_label, 799);
        Utils.setViewText(this, R.id.abort_label, 476);

	    // null tEvent just opens event selection popup
        Bundle b = null;
        
       	// A fresh start reads the caller's bundle; a re-created activity reads the state saved
       	// under "tevt" by onSaveInstanceState.
       	if (savedInstanceState == null)
           	b = getIntent().getBundleExtra("scntxt");
       	else
           	b = savedInstanceState.getBundle("tevt");

       	if (b == null)
       	{
       		// The popup only opens on a fresh start without an event. After re-creation with no
       		// saved event, the screen stays as built.
       		if (savedInstanceState == null)
	   	        showEventPopup();
       	}
    	else
       	{
    	    event = new ExtraSource(new BundleReader(b));
    	    refreshRows(-1);
       	}

    	boolean needCheck;
    	
    	// Tip 1017 is shown unless the event's category is 999 and the showTip call for tip 259
    	// returns true.
    	if (event == null)
    		needCheck = true;
    	else
    		needCheck = ButtonTypes.getCategory(event.getCode()) != 999 ||
    				!AppUtil.showTip(this, 1, 259, 1);
    	
    	if (needCheck)
    		AppUtil.showTip(this, 0, 1017, 2); 

       	// Registers this activity for the changes of spinner 1, which come back through
       	// onItemSelected.
       	super.setSpinnerListener(this, 1);
    }

    /**
     * Drops the views, the sample lists and the event after the base class has finished its own
     * destruction.
     */
    @Override
    public void onDestroy()
    {
	    super.onDestroy(); 

	    prioritySpinner = null;
	    abortCheckBox = null;
	    abortLayout = null;
	    priorityLayout = null;

        xSamples = null;
        ySamples = null;
        zSamples = null;
        
	    event = null;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Event 447 hides row 2 according to spinner 0's position, so a change in the selection
        // has to run that rule again.
        if (event != null && event.getCode() == 447)
            refreshRows(2);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Reads the screen into the event before packing it, so edits that have not been saved yet
     * survive when the activity is re-created.
     */
    @Override
	protected void onSaveInstanceState(Bundle b)
	{
        super.onSaveInstanceState(b);

        if (event != null)
        {
        	readEventFromUi();
        	b.putBundle("tevt", event.pack(0).toBundle());
        }
	}	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Item 8 reopens the type popup. Help and sensor settings items are only added once an
		// event exists.
		ActionBarUtil.addItem(this, 8, 1331, menu);

		if (event != null)
		{
		    if (event.getHelpAnchor() != null)
		        ActionBarUtil.addHelpItem(this, 7777, menu);

		    int evType = event.getCode();
		    
		    if ((evType == 3000) || (evType == 3001))
		    	ActionBarUtil.addItem(this, 564, menu, 1538, R.attr.iconPrefsAB); 
		}


		return super.addMenuItems(menu, 345, 532);
	}

		
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean handled = true;
    	
    	switch (item.getItemId())
    	{
    	    // Item 6 cancels without saving, while the home button saves through the same
    	    // validation as the back key.
    	    case 6:
    	    	setResult(RESULT_CANCELED, null);
    	    	finish();
    	    	break;

    	    case 8:
    		    showEventPopup();
    		    break;

			case 564:
				// When AppUtil says a prompt is needed, the settings open from the prompt's OK
				// button rather than directly.
				if (AppUtil.needsPrompt(this))
				{
					AppUtil.createPrompt(this, new SettingsPromptListener(this)).show(this);

				}
				else
					openSettings(1, 1);
				break;
    		    
    	    case 7777:
				HTMLView.launch(this, getHelpPath("eh", event.getHelpAnchor()), -1, HelpKind.Inform);
    		    break;

    	    case android.R.id.home:
    		    validateAndSave();
    		    break;
    		    
    		default:
    			handled = onHelpItem(item, "help/eh_index.html", "activity_eventedit.html");
    			break;
    			
    	}
    	
    	return handled;
    }

	@Override
	protected void onPause() 
	{
		// Stops listening when the activity goes into the background, so the listener does not
		// stay registered while paused.
		if (sensorState != STATE_STOPPED) 
			setSensorListening(false);

		super.onPause();
	}
    
	/**
	 * The parameter event shadows the field, so this.event is the edited event. A back press that
	 * fails validation, or that shows a prompt, is consumed, which keeps the editor open.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	if (!validateAndSave())
	    		return true;
	    }
		else if (this.event == null)
			Logger.error(MYNAME, "onKeyDown: null tEvent");
		else if (event == null)
			Logger.error(MYNAME, "onKeyDown: null event");
		else if ((this.event.getCode() == 3000) &&
				((keyCode == KeyEvent.KEYCODE_CAMERA) || (keyCode == KeyEvent.KEYCODE_CALL) ||
						(keyCode == KeyEvent.KEYCODE_SEARCH) || 
						(keyCode == KeyEvent.KEYCODE_MENU) ||
						(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
						(keyCode == KeyEvent.KEYCODE_VOLUME_UP)))
		{
			// A first press, with repeat count 0, adds a sample while recording. When the key is
			// held long enough to repeat once, listening starts, or, if it is already running, it
			// stops and the samples are turned into text.
			if (event.getRepeatCount() == 0)
			{
				if (sensorState == STATE_RECORDING)
					recordSample();
			}
			else if (event.getRepeatCount() == 1)
			{
				if (sensorState == STATE_STOPPED)
					setSensorListening(true);
				else
				{
					Utils.vibrate(this, 50, false);

					setSensorListening(false);

					StringBuilder sb = new StringBuilder(1024);

					// rangeMax is the smallest change, on at least one axis, that each sample
					// needs over the one before it. It defaults to 3.5 when the "accMR" preference
					// is missing.
					float rangeMax = prefs.getFloat("accMR", 3.5F); 

					float lastAx = 0.0F, lastAy = 0.0F, lastAz = 0.0F;
					
					// set when a sample differs from the previous one by less than rangeMax on every axis
					boolean tooSimilar = false;
					
					int si;
					for (si = 0; si < xSamples.size(); si++)
					{
						float aX = (Float)xSamples.get(si);
						float aY = (Float)ySamples.get(si);
						float aZ = (Float)zSamples.get(si);

						float aXdiff = 0.0F, aYdiff = 0.0F, aZdiff = 0.0F;

						if (si > 0)
						{
							aXdiff = Math.abs(aX - lastAx);
							aYdiff = Math.abs(aY - lastAy);
							aZdiff = Math.abs(aZ - lastAz);
						}

						// With rangeMax 3.5, going from (0.1, 9.8, 0.2) to (1.0, 9.5, 0.3) gives
						// differences of 0.9, 0.3 and 0.1. All are below 3.5, so the recording is
						// rejected.
						if ((si != 0) && (aXdiff < rangeMax) && (aYdiff < rangeMax) && (aZdiff < rangeMax))
						{
							tooSimilar = true;
							break;
						}

						if (si > 0)
							sb.append(",\n");

						// Each sample becomes "x, y, z" with two decimals, and the samples are
						// separated by a comma and a newline.
						sb.append(Utils.formatFloat(((Float)xSamples.get(si)).floatValue(), 2)).append(", ")
							.append(Utils.formatFloat(((Float)ySamples.get(si)).floatValue(), 2)).append(", ")
							.append(Utils.formatFloat(((Float)zSamples.get(si)).floatValue(), 2));

						lastAx = aX;
						lastAy = aY;
						lastAz = aZ;
					}

					if (tooSimilar) 
						Utils.showError(this, 1608);
					else if (sb.length() > 1024)
                		Utils.showError(this, 1210);
					else
					{
						// si equals the number of samples written here, because the loop only
						// stops early when a sample is rejected.
						Utils.showMessage(this, 578, si);

						this.event.setArg(1, sb.toString());
						argEdits[1].setText(sb.toString());
					}

					// The lists are released after every stop. setSensorListening(true) creates
					// new ones the next time listening starts.
					xSamples = null;
					ySamples = null;
					zSamples = null;
				}
			}

			return true;
		}

	    return super.onKeyDown(keyCode, event);
	}	    
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		accelX = event.values[0];
		accelY = event.values[1];
		accelZ = event.values[2];
		
		// In IDLE, the first reading with no zero axis takes the first sample and starts
		// recording. In every state, each reading replaces the stored values.
		if ((this.sensorState == STATE_IDLE) && (accelX != 0.0F) && (accelY != 0.0F) && (accelZ != 0.0F))
		{
			Utils.showMessage(this, 361);

			recordSample();

			this.sensorState = STATE_RECORDING;
		}
	}


	// the answer to the accessibility prompt: OK opens the accessibility settings; the event is kept either way
	static class AccessibilityPromptListener implements DialogInterface.OnClickListener
	{
		private final EventEdit editor;

		AccessibilityPromptListener(EventEdit editor)
		{
			this.editor = editor;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
				editor.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
			// finishWithResult runs for any button, so closing the prompt still saves the event.
			editor.finishWithResult();
		}
	}

	// the answer to the notification access prompt: OK opens its settings; the event is kept either way
	static class AccessPromptListener implements DialogInterface.OnClickListener
	{
		private final EventEdit editor;

		AccessPromptListener(EventEdit editor)
		{
			this.editor = editor;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
				editor.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
			editor.finishWithResult();
		}
	}

	// the answer to the prompt before the settings: OK opens them at the sensors' tab
	static class SettingsPromptListener implements DialogInterface.OnClickListener
	{
		private final EventEdit editor;

		SettingsPromptListener(EventEdit editor)
		{
			this.editor = editor;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
				editor.openSettings(1, 1);
		}
	}

	// a picked notification category goes into the row that asked for it
	static class CategoryChoiceListener extends Handler
	{
		private final EventEdit editor;

		CategoryChoiceListener(EventEdit editor)
		{
			this.editor = editor;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// argIndex was set by onClick before the category dialog opened, so the choice fills
			// that row's field.
			editor.argEdits[editor.argIndex].setText((String) msg.obj);
		}
	}

	// a picked task name goes into the row that asked for it
	static class MediaPickListener extends Handler
	{
		private final EventEdit editor;

		MediaPickListener(EventEdit editor)
		{
			this.editor = editor;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// As with categories, the picked task name fills the field of the row that onClick
			// recorded in argIndex.
			editor.argEdits[editor.argIndex].setText((String) msg.obj);
		}
	}
}
