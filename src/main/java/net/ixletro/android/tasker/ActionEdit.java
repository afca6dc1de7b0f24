/*
 * Edits one task action in an Android activity. It builds or restores a TaskAction from intent
 * extras or saved state, then refreshArgs lays out up to ten argument rows (label, text edit,
 * spinner, seek bar, checkbox, icon and their buttons) according to each argument's type and the
 * action code. Pickers write their choice into the row named by the shared argIndex field; some
 * are dialogs with Handler listeners and others are activities answered in onActivityResult.
 * Leaving by back or home calls confirmAndRun, which runs validateUi before saveUiToAction copies
 * the rows into the action, and may then pass through permission screens whose results resume
 * runOrReturn. runOrReturn either executes the action, when runMode is not None, or hands it back
 * packed in the result intent.
 */
package net.ixletro.android.tasker;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * TextWatcher serves the edits of rows 3 and 6, the spinner listener reacts to a choice in any
 * row's spinner, and DragListener receives drops from the list builder. Row view arrays such as
 * argEdits, spinners and argSeekBars, and the argIndex field, are used here but declared
 * elsewhere; they are indexed by argument number, 0 to 9.
 */
public class ActionEdit extends HasArgsEdit
	implements TextWatcher, AdapterView.OnItemSelectedListener, DragListener
{
	/**
	 * Activities that answer the TTS data-check intent, queried once by hasTtsEngines and then
	 * reused. TtsEngineSelectListener indexes it by the position picked in showTtsEnginePicker. It
	 * is static, so every instance shares it, and onDestroy clears it.
	 */
	static List ttsEngines = null;
	/**
	 * Voice names from the last voice-data check (request 50). They are shown in the voice dialog,
	 * indexed by TtsVoiceSelectListener, and saved and restored under "ttsv".
	 */
	private static ArrayList ttsVoices = null;
	/**
	 * Position of the picked voice in ttsVoices, or -1 when none is picked. It is reset each time
	 * the "l" picker opens.
	 */
	static int ttsVoiceIndex = -1;
	/**
	 * Parsed from the "jos" extra, and null when that extra is absent. Keys are function names and
	 * values are class names shown in short form. Keys that VariableStore.isGlobal accepts are
	 * listed ahead of the library functions in showFunctionPicker.
	 */
	private HashMap jsOptions = null;
	/**
	 * Opened lazily by getOrOpenCamera for the camera argument lists of code 101. It is released
	 * on pause and whenever the camera spinner changes, so the next call opens the newly chosen
	 * camera.
	 */
	private Camera camera = null;
	/**
	 * Script started by the test button of code 129. While it is non-null, the row 0 test button
	 * stays hidden and a second run is refused; stopJs ends it.
	 */
	private JsInterpreter jsi = null;
	/**
	 * Package name of the TTS engine picked last. It limits the voice-check intent, is joined to
	 * the voice name as "engine:voice", and is tested when the check result arrives.
	 */
	String ttsEngineName;
	private CheckBox continueOnErrorCheckbox;
	private LinearLayout continueOnErrorLayout;
	EditText labelEdit;
	private CheckBox labelCheckbox;
	private LinearLayout labelLayout;
	/**
	 * Drag-and-drop helper of the list builder. onCreate creates it before any action is set up,
	 * because setupListBuilder attaches it.
	 */
	DragDropHelper listHelper;
	MyScrollView contentScroller;
	private LinearLayout listBuilderLayout;
	private ImageButton newButton;
	ListView listBuilder;
	/**
	 * Set from the "sc" extra when the editor opens for a scene. Element lists then come from
	 * sceneElements, whose entries have the form "name::dvd::TYPE", instead of from the store, and
	 * a "%" first argument is read as this scene's name.
	 */
	private String sceneName = null;
	private ArrayList sceneElements = null;
	/**
	 * Project names from the "dsn" extra. In validateUi a project listed here counts as internal,
	 * so an unknown element name for it is accepted.
	 */
	private ArrayList dataSourceNames = null;
	/**
	 * Set by onUserLeaveHint in run mode; onPause then ends the editor.
	 */
	private boolean leftForeground = false;
	/**
	 * Stream volume saved before the first live change from a volume seek bar, or -1 when nothing
	 * is saved. saveOrRestoreVolume writes it back.
	 */
	private int savedStreamVolume = -1;
	TaskAction action;
	/**
	 * Position of the action in its task, read from the "actioncode" extra and -1 when that extra
	 * is absent. It prefixes the subtitle, bounds the self-reference check of code 135, and goes
	 * back to the caller under "actionindex".
	 */
	private int actionIndex;
	/**
	 * None means the action is edited and returned; any other mode runs it and finishes. Exe also
	 * makes getTaskStore use the run store.
	 */
	RunMode runMode = RunMode.None;
	/**
	 * Holds the intent's extras on first creation and the nested "savedState" bundle after
	 * recreation. onSaveInstanceState writes the current action into it under "aci".
	 */
	private Bundle savedState;
	/**
	 * Labels from the "lbl" extra, or null. A code 300 action needs a label not in this list, and
	 * code 135 offers these labels in a picker and warns when a named one is absent.
	 */
	private List actionLabels = null;
	/**
	 * The label the action had when the editor opened. It lets a code 300 action keep its own
	 * label even though that label is already in actionLabels.
	 */
	private String initialLabel = null;
	private int argLimit = 99;

	/**
	 * Codes 551 and 157 always show the embedded action list. Other list builder codes show it
	 * only when FeatureCheck allows, and having no action means no list.
	 */
	private boolean usesListBuilder()
	{
		boolean uses = false;
		if(action != null)
		{
			int code = action.getCode();

			if(code == 551 || code == 157 ||
					(ActionRegistry.isListBuilderAction(code) && FeatureCheck.supportsListBuilder()))
				uses = true;
		}
		return uses;
	}

	final void setupListBuilder()
	{
		if(usesListBuilder())
		{
			int prefLabelID;

			// Codes 551 and 157 label the list with string 231; the other list codes use 1392.
			if(action != null &&
					((action.getCode() == 551) ||
					(action.getCode() == 157)))
				prefLabelID = 231;
			else
				prefLabelID = 1392;

			Utils.setViewText(this, R.id.list_builder_label, prefLabelID);
			action.setupActionList(this, ListStyle.Standard);
			action.getActionList().setSelectionMode(SelectionMode.Single);
			ActionList list = action.getActionList();
			// This call sets the mode that stays: Single for code 551, and None for every other
			// list code.
			list.setSelectionMode(action.getCode() == 551 ? SelectionMode.Single : SelectionMode.None);
			// The adapter runs in Build mode over the action's own list. The drag helper attaches
			// to the view only after the adapter is set.
			listBuilder.setAdapter(list.createAdapter(this, listHelper, AdapterMode.Build, null));
			listHelper.attach(this, listBuilder);

			((ActionListAdapter)listBuilder.getAdapter()).setListener(new ListBuilderItemListener(this));

			// The scroller's nesting workaround is on only while a list sits inside it. The else
			// branch turns it off again after a switch to an action type without a list.
			contentScroller.setNestingWorkaround(true);
		}
		else
			contentScroller.setNestingWorkaround(false);

		// Runs in both branches, so the layout is hidden after a switch to an action with no list.
		updateListBuilderVisibility();
	}

	/**
	 * Called after the list changes through an add, remove, move or drop. The list refreshes
	 * before the visibility check, because visibility depends on the item count; the linked
	 * argument row is redrawn last.
	 */
	final void refreshListBuilder()
	{
		action.getActionList().refresh();
		updateListBuilderVisibility();
		refreshDependentArg();
	}

	private void releaseCamera()
	{
		// Nulling the field makes a repeated call do nothing, and lets getOrOpenCamera open a
		// fresh camera next time.
		if(camera != null)
		{
			camera.release();
			camera = null;
		}
	}

	private Camera getOrOpenCamera()
	{
		if(camera == null)
		{
			// Spinner 0 of code 101 picks the camera: position 0 asks CameraProxy for facing 0,
			// and any other position asks for facing 1. If there is no such camera, the field
			// stays null, a warning is logged, and callers get null; the "psize" picker checks for
			// that.
			int taskerIndex = getSpinnerIndex(0);
			int camIndex = CameraProxy.getCameraIndex(taskerIndex != 0 ? 1 : 0);
			if(camIndex == -1)
				Logger.warn("ActionEdit", "couldn't get cam index for tasker index " +
						taskerIndex);
			else
				camera = CameraProxy.open(camIndex, "ActionEdit", "getSelectedCamera");
		}
		return camera;
	}

	final void stopJs()
	{
		Logger.log("ActionEdit", "stop JSI");
		// When nothing is running this only logs, and the row 0 test button is still restored
		// either way.
		if(jsi == null)
			Logger.warn("ActionEdit", "stopJSI: null");
		else
		{
			jsi.stop();
			jsi = null;
		}
		argTestButtons[0].setVisibility(View.VISIBLE);
	}

	private boolean usesCameraFlag()
	{
		// For code 133, the mode in spinner 0 decides whether row 1 or row 2 is shown, and whether
		// the integer edits skip their numeric check.
		return ActionRegistry.isNewCameraMode(getSpinnerIndex(0));
	}

	/**
	 * Expects ttsEngines to be filled; the "l" picker calls hasTtsEngines first. Each choice is
	 * the engine's application label, and an empty label becomes a lowercase resource string in
	 * angle brackets. Position i in the dialog is entry i of ttsEngines.
	 */
	private void showTtsEnginePicker()
	{
		String[] choices = new String[ttsEngines.size()];
		for (int i = 0; i < choices.length; i++)
		{
			ResolveInfo engine = (ResolveInfo)ttsEngines.get(i);
			choices[i] = getPackageManager().getApplicationLabel(engine.activityInfo.applicationInfo).toString();
			if(TextUtils.isEmpty(choices[i]))
				choices[i] = "<" + StringResources.getString(this, 1593, new Object[0]).toLowerCase() + ">";
		}

		ChoiceDialogBuilder.create(this, new TtsEngineSelectListener(this), 2001).setItems(choices).show(this);
	}

	private String getFirstArgText()
	{
		// A "%" text, which is a variable reference, is replaced by the current scene's name when
		// there is one. The element pickers then list that scene's elements instead of searching
		// the store for a variable.
		String name = Utils.getText(argEdits[0]);
		if(name.startsWith("%") && sceneName != null)
			name = sceneName;
		return name;
	}

	private void showActionTypePicker()
	{
		// extraFlag is cleared each time the picker opens. A new action configures the dialog for
		// creation; an existing one opens at its current code and category. The content is hidden
		// until the dismiss listener passes the choice to onActionTypePicked, which shows it
		// again. The caller must already have set argIndex, using -1 to replace the action.
		ActionTypeDialog dialog = new ActionTypeDialog(this);
		extraFlag = false;
		if(action == null)
			dialog.configure(true, runMode != RunMode.None);
		else
		{
			dialog.setCurrentCode(action.getCode());
			dialog.configureForEdit(false, runMode != RunMode.None, ActionRegistry.getCategory(action.getCode()));
		}
		dialog.setOnDismissListener(new ActionPickerDismissListener(this, dialog));
		dialog.setOnCancelListener(new ActionPickerCancelListener(this));

		contentScroller.setVisibility(View.INVISIBLE);

		dialog.show();
		this.dialog = dialog;
	}

	// index of the arg that owns the given edit field, or -1
	int getArgIndex(EditText text)
	{
		// Only the first getArgCount rows are searched. An edit in an unused row, or one outside
		// the rows such as the label edit, gives -1.
		if(action != null && text != null)
		{
			for(int i = 0; i < action.getArgCount(); i++)
				if(text.equals(argEdits[i]))
					return i;
		}
		return -1;
	}

	private List getElementNames(String sceneArg)
	{
		// Filters by the current action's code, so only elements whose type supports that action
		// are returned.
		return getElementNamesFor(sceneArg, action.getCode());
	}

	private List getElementNamesFor(String sceneArg, int actionCode)
	{
		List choices;

		// Example: with sceneElements ["Name1::dvd::TEXTEDIT"] and code -1, the result is
		// ["Name1"]. With a real code, "Name1" is kept only if ElementData lists that code for
		// TEXTEDIT elements. Each entry is added at most once, because the inner loop stops at the
		// first match.
		if(sceneName != null && sceneName.equals(sceneArg))
		{
			choices = new ArrayList<>();
			for(String element : (ArrayList<String>)sceneElements)
			{
				String[] parts = element.split("::dvd::");
				if(actionCode == -1)
				{
					choices.add(parts[0]);
					continue;
				}
				int[] codes = ElementData.getActionCodes(ElementType.valueOf(parts[1]));
				for(int code : codes)
				{
					if(code == actionCode)
					{
						choices.add(parts[0]);
						break;
					}
				}
			}
		}
		else
		{
			// Outside the editor's own scene the store is asked. An unknown project gives an empty
			// list rather than an error.
			ProfileStore projectStore = getTaskStore();
			if(projectStore.exists(sceneArg))
				choices = projectStore.getElementNames(sceneArg, actionCode);
			else
				choices = new ArrayList<>();
		}

		return choices;
	}

	private void showCollectionPicker(int argIndex, int titleID, Collection choices, int emptyResourceID)
	{
		// argIndex is recorded even when a warning is shown instead, so this row stays the target
		// of the next pick.
		this.argIndex = argIndex;
		// An empty collection with -1 as the resource still opens an empty dialog.
		if(choices.size() == 0 && emptyResourceID != -1)
			Utils.showWarning(this, emptyResourceID, new Object[0]);
		else
		{
			ChoiceDialogBuilder builder = ChoiceDialogBuilder.create(this,
				new CollectionPickListener(this, argIndex), titleID);
			// Dispatch is by exact runtime class. ArrayList and LinkedList use the List overload;
			// any other collection, such as the key set of the calendar map, is cast to Set.
			if(choices.getClass() != List.class &&
					choices.getClass() != ArrayList.class &&
					choices.getClass() != LinkedList.class)
				builder.setItems((Set)choices);
			else
				builder.setItems((List)choices);
			builder.show(this);
		}
	}

	private void showFunctionPicker(int requestCode, int editingArgNo, boolean includeClassFunctions)
	{
		// The picker lists, in this order: script options whose keys VariableStore.isGlobal
		// accepts, then library functions sorted together with the other options, then class
		// functions when includeClassFunctions is set. labels and extras are parallel arrays, and
		// extras holds each function's short class name as its description.
		FileTaskContext library = JsHelper.library;

		int localCount = jsOptions == null ? 0 : jsOptions.size();
		List libFunctions = library.getFunctionNames();

		String[] classFunctionNames;
		if(includeClassFunctions)
			classFunctionNames = JsHelper.getClassFunctionNames();
		else
			classFunctionNames = new String[0];

		// Every option fills exactly one slot, either directly or through libFunctions, so the
		// three counts add up to the number of rows. Example: two options of which one is global,
		// three library functions and no class functions give five rows, with the global option
		// first and four sorted rows after it.
		String[] labels = new String[localCount + libFunctions.size() + classFunctionNames.length];
		String[] extras = new String[labels.length];

		int index = 0;
		if(jsOptions != null)
		{
			for(Map.Entry entry : (Set<Map.Entry>)jsOptions.entrySet())
			{
				if(VariableStore.isGlobal((String)entry.getKey()))
				{
					labels[index] = (String)entry.getKey();
					extras[index] = JsHelper.shortName((String)entry.getValue());
					index++;
					continue;
				}
				// An option that is not global is folded into the library list as "name\nclass".
				// It then sorts by name with the rest and is split apart again below.
				libFunctions.add((String)entry.getKey() + "\n" + (String)entry.getValue());
			}
		}

		Collections.sort(libFunctions);
		for(int i = 0; i < libFunctions.size(); i++, index++)
		{
			String name = (String)libFunctions.get(i);
			String extra;

			// A newline marks an option folded in above. Plain library names look up their class
			// instead, and a name with no class gets an empty description.
			if(name.contains("\n"))
			{
				String[] split = name.split("\\n");
				name = split[0];
				extra = split[1];
			}
			else
			{
				Class cl = library.getFunctionClass((String)libFunctions.get(i));
				if(cl != null)
					extra = JsHelper.shortName(cl.getName());
				else
					extra = "";
			}
			labels[index] = name;
			extras[index] = extra;
		}

		// JsHelper returns class function names and their source classes as parallel arrays,
		// matched by position.
		Class[] functionSources = JsHelper.getClassFunctionSources();
		for(int i = 0; i < classFunctionNames.length; i++, index++)
		{
			labels[index] = classFunctionNames[i];
			extras[index] = JsHelper.shortName(functionSources[i].getName());
		}

		// With no entries at all, a message is shown instead of an empty dialog.
		if(labels.length == 0)
			Utils.showMessage(this, 1004, new Object[0]);
		else
			ChoiceDialogBuilder.create(this, new FunctionPickListener(this, labels, editingArgNo), 1032)
				.setItems(labels).setDescriptions(extras).show(this);
	}

	private void showListPicker(int argIndex, int titleID, String items[], int emptyResourceID)
	{
		// The same picker, without a "none" entry.
		showOptionalListPicker(argIndex, titleID, items, emptyResourceID, false);
	}

	private void showOptionalListPicker(int argIndex, int titleID, String items[], int emptyResourceID,
			boolean includeNone)
	{
		// As in showCollectionPicker, the row is recorded first, and an empty array with a real
		// resource shows a warning instead.
		this.argIndex = argIndex;

		if(items.length == 0 && emptyResourceID != -1)
			Utils.showWarning(this, emptyResourceID, new Object[0]);
		else
		{
			ChoiceDialogBuilder builder = ChoiceDialogBuilder.create(this,
				new ListPickListener(this, argIndex), titleID);
			builder.setItems(items);
			if(includeNone)
				builder.addNone();
			builder.show(this);
		}
	}

	private void showClassPicker(EditText editTextArg, boolean enabled)
	{
		// Each available class is shown by its simple name, with its package as the description.
		// It is coloured red when ReflectUtil cannot find the class named by the first part of
		// splitClassSpec. Example: "android.os.Bundle" shows "Bundle" with the description
		// "android.os".
		String[] availClasses = JsHelper.getAvailableClasses(this);

		List dispClassNames = new ArrayList<>();
		List classPackageNames = new ArrayList<>();
		int[] colours = new int[availClasses.length];

		int normalCol = AttrUtil.getColour(this, android.R.attr.textColorPrimary);
		int redCol = AttrUtil.getColour(this, R.attr.colourRed);
		int colIndex = 0;
		for(String c : availClasses)
		{
			int lastDot = c.lastIndexOf('.');
			dispClassNames.add(c.substring(lastDot + 1, c.length()));
			classPackageNames.add(c.substring(0, lastDot));

			String[] split = JsHelper.splitClassSpec(c);
			colours[colIndex++] = (ReflectUtil.findClass(split[0]) == null ? redCol : normalCol);
		}

		// The name and package lists are parallel, so ClassPickListener rebuilds "package.Name"
		// from the picked position.
		if(dispClassNames.size() == 0)
			Utils.showMessage(this, 1004, new Object[0]);
		else
			ChoiceDialogBuilder.create(this, new ClassPickListener(this, classPackageNames, dispClassNames,
					false, editTextArg), 1953).setHint(1185).setItems(dispClassNames)
					.setDescriptions(classPackageNames).setColours(colours).show(this);
	}

	private void showJsFunctionPicker(String className, EditText editTextArg)
	{
		List methodNames = new ArrayList<>();
		List methodFlags = new ArrayList<>();
		List returnClasses = new ArrayList<>();
		List methodParamNames = new ArrayList<>();

		// The lookup also consults the script options, so names defined there are found as well.
		JsLookupResult lookup = JsHelper.lookup(this, className,
			LookupScope.Both, null, null, null, jsOptions, "listFuncs");

		// listMethods fills four parallel lists with one entry per method: its name, return class,
		// parameter names and flag bits.
		JsHelper.listMethods(lookup, methodNames, returnClasses, methodParamNames, methodFlags);

		int normalCol = AttrUtil.getColour(this, android.R.attr.textColorPrimary);
		int redCol = AttrUtil.getColour(this, R.attr.colourRed);

		if(methodNames.isEmpty())
			Utils.showMessage(this, 1004, new Object[0]);
		else
		{
			String[] displayNames = new String[methodNames.size()];
			int[] colours = new int[methodNames.size()];
			for(int i = 0; i < methodNames.size(); i++)
			{
				String ret = null;
				// A method named like the looked-up class is its constructor. It is listed as
				// "new", and its signature shows the class's short type name as the return type.
				if(((String)methodNames.get(i)).equals(lookup.name))
				{
					methodNames.set(i, "new");
					if(lookup.typeName != null)
						ret = JsHelper.shortName(lookup.typeName);
				}

				displayNames[i] = JsHelper.formatSignature((Class)returnClasses.get(i),
						(List)methodParamNames.get(i), ret);
				// Flag bit 0 set gives the normal text colour, and clear gives red. Example: flags
				// 3 are shown normally, flags 2 in red.
				colours[i] = (((Integer)methodFlags.get(i)).intValue() & 1) > 0 ? normalCol : redCol;
			}
			ChoiceDialogBuilder.create(this, new MethodPickListener(this, methodNames, displayNames,
					editTextArg), 1613).setItems(methodNames).setDescriptions(displayNames).setColours(colours).show(this);
		}
	}

	// edits a sub-action in a nested editor
	void editSubAction(int index, TaskAction subAction)
	{
		// The nested editor always edits without running. The "actioncode" extra carries the
		// sub-action's position, which the child shows as its "N." prefix, and "noa" of 1 sets the
		// child's argLimit. Without a sub-action the child opens its type picker. The result comes
		// back as request 5.
		Intent intent = new Intent(this, ActionEdit.class);
		intent.putExtra("raf", RunMode.None.toString());
		intent.putExtra("actioncode", index);
		intent.putExtra("noa", 1);
		if(subAction != null)
		{
			// A plugin code (1000 or above) whose plugin is not installed cannot be edited, so an
			// error is shown and nothing is launched.
			if(subAction.getCode() >= 1000 && !CodeNames.isPluginInstalled(CodeType.Action, subAction.getCode()))
			{
				Utils.showError(this, 521, new Object[0]);
				return;
			}
			intent.putExtra("aci", subAction.pack(0).toBundle());
		}
		// Set before launching, so onPause does not end a run-mode editor while the child is in
		// front.
		launchingActivity = true;
		startActivityForResult(intent, 5);
	}

	private void saveOrRestoreVolume(boolean save, int actionCode)
	{
		// Only actions with a volume stream take part; other codes leave savedStreamVolume
		// untouched.
		int streamCode = ActionRegistry.getVolumeStream(actionCode);
		if(streamCode != -1)
		{
			AudioManager am = (AudioManager)SystemServices.get(this,
					"audio", "ActionEdit", "saveRestoreStream");
			if(am != null)
			{
				if(save)
				{
					// Saving only while nothing is saved keeps the volume from before the first
					// drag, however many seek moves follow. The restore branch writes that value
					// back and clears it, so a second restore does nothing.
					if(savedStreamVolume == -1)
						savedStreamVolume = am.getStreamVolume(streamCode);
				}
				else
				{
					if(savedStreamVolume != -1)
					{
						Utils.prepareStream(this, streamCode);
						am.setStreamVolume(streamCode, savedStreamVolume, 0);
						savedStreamVolume = -1;
					}
				}
			}
		}
	}

	/**
	 * Names starting with "%" must be valid variable names; other text must parse and be a valid
	 * frequency of CPU cpu.
	 */
	private boolean validateFrequencyArg(int cpu, String text, Integer value)
	{
		// Each failing branch stores what the message call returns, and validateUi returns false
		// as soon as this method does. A null value means the text did not parse as an integer.
		boolean ok = true;

		if(text.startsWith("%"))
		{
			if(!VariableStore.isValidName(text))
				ok = Utils.showError(this, 1047, new Object[] {text});
		}
		else if(value == null)
			ok = Utils.showErrorText(this, text + ": " +
					StringResources.getString(this, 1552, new Object[0]), new Object[0]);
		else if(!RangeCheck.isValidFrequency(cpu, value.intValue()))
			ok = Utils.showError(this, 767, new Object[] {
				StringResources.getString(this, 1399, new Object[0]), text});

		return ok;
	}

	private List getZoomNames(boolean withSlashes)
	{
		List nameList = new ArrayList<>();

		// registerReceiver with a null receiver returns the current sticky broadcast for the
		// filter without registering anything, and the names are the keys of its extras. When no
		// such broadcast exists the result is null, which gives an empty list.
		Intent intent = registerReceiver(null,
			new IntentFilter("net.ixletro.android.zoom.ACTION_QUERY_NAMES"));
		if(intent != null)
		{
			Bundle results = intent.getExtras();
			if(results != null)
			{
				for(String key : results.keySet())
				{
					// Keys with a slash are listed only when withSlashes is set, with the first
					// slash widened: "Home/Clock" becomes "Home / Clock". Keys without a slash are
					// listed only when it is clear.
					if(withSlashes && key.contains("/"))
						nameList.add(key.replaceFirst("/", " / "));
					else if(!withSlashes && !key.contains("/"))
						nameList.add(key);
				}
			}
		}

		Collections.sort(nameList);

		return nameList;
	}

	private ElementType lookupElementType(String projName, String elName)
	{
		// Inside the editor's own scene the element list is scanned, and a missing name gives
		// null. Otherwise the store answers, which also gives null when the project or element is
		// absent.
		if(sceneName != null && sceneName.equals(projName))
		{
			for(Iterator i = sceneElements.iterator(); i.hasNext(); )
			{
				String[] elements = ((String)i.next()).split("::dvd::");
				if(elements[0].equals(elName))
					return ElementType.valueOf(elements[1]);
			}
			return null;
		}

		ProfileStore projectStore = getTaskStore();
		return projectStore.exists(projName) && projectStore.hasElement(projName, elName, false) ?
				projectStore.getElementType(projName, elName) : null;
	}

	private void startActivitySafely(Intent intent, int requestCode)
	{
		// The flag is set before the launch so onPause does not end a run-mode editor, and cleared
		// again when the launch throws. A SecurityException gets its own error message. Any other
		// failure, such as no activity to handle the intent, is shown as the exception's text.
		launchingActivity = true;

		try
		{
			startActivityForResult(intent, requestCode);
		}
		catch(SecurityException e)
		{
			launchingActivity = false;
			Utils.showError(this, 451, new Object[0]);
		}
		catch(Exception e)
		{
			launchingActivity = false;
			Utils.showErrorText(this, e.toString(), new Object[0]);
		}
	}

	private void showFieldPicker(String className, EditText editTextArg)
	{
		List fieldNames = new LinkedList<>();
		List fieldTypes = new LinkedList<>();

		JsLookupResult lookup = JsHelper.lookup(this, className,
			LookupScope.Both, null, null, null, jsOptions, "lookupFields");

		// Fields are listed only when the lookup resolved a name; otherwise the empty list leads
		// to the message below. Each field's description is its type's short class name.
		if(lookup.name != null)
			JsHelper.listFields(lookup, fieldNames, fieldTypes);

		if(fieldNames.isEmpty())
			Utils.showMessage(this, 1004, new Object[0]);
		else
		{
			String[] names = new String[fieldNames.size()];
			for(int i = 0; i < names.length; i++)
				names[i] = JsHelper.shortName(((Class)fieldTypes.get(i)).getName());
			ChoiceDialogBuilder.create(this, new FieldPickListener(this, editTextArg), 1824)
				.setItems(fieldNames).setDescriptions(names).show(this);
		}
	}

	private void showValuePicker(int argIndex, int titleID)
	{
		// Title 98 lists the element names of the first argument's project. Any other title lists
		// scene names plus the variable suggestions for this row; a suggestion is prepended, as
		// its display name, only when the name list does not already hold it.
		ChoiceDialogBuilder builder =
			ChoiceDialogBuilder.create(this, new ValuePickListener(this, argIndex, titleID), titleID);

		if(titleID == 98)
			builder.setItems(getElementNames(getFirstArgText()));
		else
		{
			List names = getSceneNames();
			for(String name : ActionRegistry.getVariableSuggestions(action.getCode(), argIndex))
				if(name != null && !names.contains(name))
					names.add(0, SceneNames.getDisplayName(this, name));
			builder.setItems(names);
		}

		builder.show(this);
	}

	// called when the user picked an action type in the type dialog
	void onActionTypePicked(int code)
	{
		boolean showContent = true;
		// -1 means the dialog closed with no pick, and only the content view is shown again.
		if(code != -1)
		{
			// A row recorded in argIndex means the picker was opened for an "act" argument. The
			// chosen action's name goes into that row, and the edited action stays as it is.
			if(argIndex != -1)
				argEdits[argIndex].setText(ActionRegistry.getActionName(code));
			else
			{
				// The old action's live volume change is undone before the action is replaced.
				if(action != null)
					saveOrRestoreVolume(false, action.getCode());
				action = new TaskAction(code);
				// Codes 38 and 40 skip the row layout and go straight to confirmAndRun, and the
				// content view stays hidden.
				if(code != 38 && code != 40)
				{
					// updateVariableFlags must come before refreshArgs, which reads argIsVariable.
					invalidateOptionsMenu();
					updateVariableFlags();
					// Codes 35 and 37 get no tip; instead they start with an empty condition
					// source.
					if(code != 35 && code != 37)
					{
						// Code 130 starts with row 1 as the variable "%priority". This is set
						// after the flags were computed, so it is not cleared.
						if(code == 130)
						{
							argIsVariable[1] = true;
							action.getIntArg(1).setVariable("%priority");
						}
						else if(code == 256)
							AppUtil.showTip(this, 1, 480, 1);
						else if(code == 915)
							AppUtil.showTip(this, 1, 210, 1);
						else if(code != 95 && code != 97)
						{
							// Each listed code shows its own tip or hint. Codes 95 and 97 share
							// one hint, and any other code that has an info hint gets a general
							// one.
							if(code == 433)
								AppUtil.showHint(this, 1211);
							else if(code == 150)
								AppUtil.showTip(this, 1, 443, 1);
							else if(code == 3877)
								AppUtil.showTip(this, 1, 1121, 1);
							else if(code == 3155)
								AppUtil.showHint(this, 1604);
							else if(code == 1221)
								AppUtil.showTip(this, 1, 261, 1);
							else if(code == 42)
								AppUtil.showTip(this, 1, 384, 1);
							else if(code == 444)
								AppUtil.showTip(this, 1, 583, 1);
							else if(ActionRegistry.hasInfoHint(code))
								AppUtil.showHint(this, 1505);
						}
						else
							AppUtil.showHint(this, 632);
					}
					else
						action.setConditions(new SourceWrapper(new SourceFactory()));

					// The row layout, list builder and script helper are rebuilt for the new
					// action.
					refreshArgs(-1);
					setupListBuilder();
					initJsEditor();
					// An action whose first row is an app argument opens the app selector at once,
					// aimed at row 0. Code 20 sets two extra selector flags. The answer comes back
					// as request 6.
					if(action.getArgCount() > 0 && action.getArgType(0) == 2)
					{
						argIndex = 0;
						boolean forTask = action.getCode() == 20;
						startActivitySafely(AppSelect.createIntent(true, action.getCode() == 20, false, false,
								forTask, true, null, null), 6);
					}
				}
				else
				{
					confirmAndRun();
					showContent = false;
				}
			}
		}
		// This also runs after a plain pick into a row, so the content view reappears whenever
		// confirmAndRun was not called.
		if(showContent)
			contentScroller.setVisibility(View.VISIBLE);
	}

	void addListBuilderItem()
	{
		// The new item is appended, so scrolling to the bottom brings it into view.
		action.getActionList().addItem();
		refreshListBuilder();
		contentScroller.fullScroll(View.FOCUS_DOWN);
	}

	final boolean refreshArgState(int argN)
	{
		boolean changed = false;
		if(action != null)
		{
			// The warning state is sampled before refreshActionVars re-resolves names, and the row
			// is redrawn only if that state flipped. Example: an app argument that was unresolved
			// and now resolves loses its warning, so refreshArgs redraws the row and true is
			// returned.
			boolean warning = action.hasArgWarning(argN);

			refreshActionVars();

			if(warning != action.hasArgWarning(argN))
			{
				refreshArgs(argN);
				changed = true;
			}
		}
		return changed;
	}

	private void showArgPicker(int argN)
	{
		String noExtension = null;
		// Requires an action. The code-specific pickers come first, then the argument kind chooses
		// the picker. Codes 156 and 135 do not return after their picker, so the kind dispatch
		// below still runs for them.
		int actionCode = action.getCode();

		// The row's edit takes focus first. Listeners that insert at the focused edit, such as the
		// variable picker opened for code 345, then write into this row.
		argEdits[argN].requestFocus();

		if(actionCode == 156)
		{
			argIndex = argN;
			ImageView button = chooseButtons[argN];
			EditText e = argEdits[argN];
			ItemListDialog popUp = new ItemListDialog(this, button);

			// Popup item ids are positions in ItemCodes.getCodes, which ItemCodePickListener maps
			// back to the code.
			int[] iCodes = ItemCodes.getCodes();
			for(int i = 0; i < iCodes.length; i++)
				popUp.addIconItem(i, iCodes[i], 0);
			popUp.setOnSelect(new ItemCodePickListener(this, e)).show();
		}
		else if(actionCode == 915)
		{
			// For code 915, rows above 1 pick from the frequencies of the CPU chosen in spinner 0,
			// and return before the kind dispatch.
			if(argN > 1)
			{
				argIndex = argN;
				ChoiceDialogBuilder.create(this, new CpuValuePickListener(this), 1288)
					.setItems(RangeCheck.getFrequencies(getSpinnerIndex(0))).show(this);
				return;
			}
		}
		else if(actionCode == 135 && argN == 2)
			showCollectionPicker(argN, 651, actionLabels, -1);

		// The argument kind string selects the picker. "zelem" lists zoom names that contain a
		// slash and "zwidg" those without; the image chosen for "iuri" comes back as request 55
		// and is written as a data string.
		String type = ActionRegistry.getArgKind(actionCode, argN);

		if(type.equals("iuri"))
		{
			argIndex = argN;
			startActivitySafely(new Intent("net.ixletro.android.zoom.ACTION_IMAGE_SELECT"), 55);
		}
		else if(type.equals("zelem"))
			showCollectionPicker(argN, 1969, getZoomNames(true), 33);
		else if(type.equals("js"))
			ChoiceDialogBuilder.create(this, new JsActionPickListener(this, argN), 1613)
				.setItems(JsInterpreter.getImplementedActionDefinitions()).show(this);
		else if(type.equals("jsl"))
			ChoiceDialogBuilder.create(this, new JsLibraryPickListener(this, argN), 297)
				.setItems(JsInterpreter.getLibraryLabels()).show(this);
		else if(type.equals("jfu"))
			showJsFunctionPicker(Utils.getText(argEdits[1]), argEdits[argN]);
		else if(type.equals("jc"))
		{
			boolean limitToValidSource = false;
			showClassPicker(argEdits[argN], limitToValidSource);
		}
		else if(type.equals("jp"))
			showFieldPicker(Utils.getText(argEdits[argN]), argEdits[argN]);
		else if(type.equals("sname"))
		{
			if(getSceneNames().isEmpty())
				Utils.showWarning(this, 1476, new Object[0]);
			else
				showValuePicker(argN, 1153);
		}
		else if(type.equals("sename"))
		{
			String projName = getFirstArgText();
			List choices = getElementNames(projName);
			// A null list means the project is unknown and gets its own warning. An empty list
			// means the project has no elements for this action.
			if(choices == null)
				Utils.showWarning(this, 422, new Object[] {projName});
			else if(choices.isEmpty())
				Utils.showWarning(this, 1630, new Object[] {projName});
			else
				showValuePicker(argN, 98);
		}
		else if(type.equals("psize"))
		{
			// With no camera no dialog opens at all; a camera with no sizes shows warning 660.
			Camera cam = getOrOpenCamera();
			if(cam != null)
				showListPicker(argN, 477, CameraProxy.getPictureSizes(cam, false), 660);
		}
		else if(type.equals("zwidg"))
			showCollectionPicker(argN, 482, getZoomNames(false), 1070);
		else if(type.equals("cpug"))
		{
			int cpuNum = getSpinnerIndex(0);
			showCollectionPicker(argN, 1330, RangeCheck.getGovernors(cpuNum, false), -1);
		}
		else if(type.equals("f"))
		{
			launchingActivity = true;
			// Code 422 restricts the file picker to ".zip"; other file arguments allow any
			// extension. The launching flag is set first because the picker is another activity.
			showFilePicker(argN, FileKind.File,
					(actionCode == 422) ? ".zip" : noExtension);
		}
		else if(type.equals("col"))
		{
			argIndex = argN;

			String colourString = Utils.getText(argEdits[argIndex]);
			// An empty row starts the colour dialog at opaque black. ColourPickListener writes the
			// result back into the argIndex row.
			int currentColour = ColorUtil.parse(colourString.length() == 0 ? "#FF000000" : colourString);

			ColorDialog.create(this, new ColourPickListener(this), currentColour).show(this);
		}
		else if(type.equals("b"))
		{
			argIndex = argN;

			Intent intent = new Intent("android.intent.action.PICK");
			intent.setType("image/*");
			// The gallery result (request 53) is turned into a file path through the content
			// resolver.
			startActivitySafely(intent, 53);
		}
		else if(type.equals("ctit"))
			showCollectionPicker(argN, 1936, CalendarSource.getTitles(getContentResolver(), getSecondArgText()), 1830);
		else if(type.equals("cloc"))
			showCollectionPicker(argN, 245, CalendarSource.getLocations(getContentResolver(), getSecondArgText()), 58);
		else if(type.equals("tz"))
		{
			List zoneList = new ArrayList<>();

			String[] zoneIDs = TimeZone.getAvailableIDs();
			for (String id : zoneIDs)
			{
				// "Etc/" zone IDs are listed without that prefix, so "Etc/GMT+5" becomes "GMT+5".
				// An ID that ends up empty is dropped.
				if (id.startsWith("Etc/"))
					id = id.substring(4);
				if(id.length() > 0)
					zoneList.add(id);
			}
			showCollectionPicker(argN, 464, zoneList, -1);
		}
		else if(type.equals("ccal"))
		{
			showCollectionPicker(argN, 409,
				CalendarSource.getCalendars(getContentResolver(), -1, true, true).keySet(), 335);
		}
		else if(type.equals("r"))
		{
			// Scripts are the entries of sl4a/scripts on external storage. A missing directory and
			// an empty one give different errors, and the list offers a "none" entry.
			File scriptDir = new File(Environment.getExternalStorageDirectory(), "sl4a/scripts");
			if(scriptDir.exists() && scriptDir.isDirectory())
			{
				File[] files = scriptDir.listFiles();
				if(files != null && files.length != 0)
				{
					String[] items = new String[files.length];
					for(int i = 0; i < files.length; i++)
						items[i] = files[i].getName();

					showOptionalListPicker(argN, 986, items, -1, true);
				}
				else
					Utils.showError(this, 1907, new Object[0]);
			}
			else
				Utils.showError(this, 82, new Object[0]);
		}
		else if(type.equals("mime"))
			showListPicker(argN, 1758, StringResources.getStringArray(this, 11), -1);
		else if(type.equals("act"))
		{
			argIndex = argN;
			showActionTypePicker();
		}
		else if(type.equals("d"))
		{
			launchingActivity = true;
			showFilePicker(argN, FileKind.Dir, null);
		}
		else if(type.equals("i"))
		{
			// User images and built-in image names are merged and sorted into one list.
			List imageNames = ImageSelect.getImageNames(false, false);
			String[] builtInImageNames = BuiltInImages.getNames();
			for (int j = 0; j < builtInImageNames.length; j++)
				imageNames.add(builtInImageNames[j]);

			Collections.sort(imageNames);
			showCollectionPicker(argN, 656, imageNames, -1);
		}
		else if(type.equals("rtn"))
		{
			argIndex = argN;

			// The ringtone picker shows ringtones of the type chosen in spinner 0, includes a
			// silent entry and hides the default. Its answer is request 52.
			int ringtoneType = ActionRegistry.getRingtoneType(getSpinnerIndex(0));

			Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
			intent.putExtra("android.intent.extra.ringtone.TYPE", ringtoneType);
			intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", true);
			intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);

			startActivitySafely(intent, 52);
		}
		else if(type.equals("a") || type.equals("at"))
		{
			// "at" lists only timer widgets, while "a" lists all widgets.
			boolean timerOnly = type.equals("at");
			showCollectionPicker(argN, 1250, TaskerAppWidgetConfigure.getWidgetNames(this, timerOnly), 1647);
		}
		else if(type.equals("l"))
		{
			// Choosing a voice takes three steps: the engine dialog, the voice-data check of that
			// engine (request 50), and then the voice dialog. Earlier voice state is dropped
			// first, so a stale list is not offered.
			if(hasTtsEngines())
			{
				ttsVoiceIndex = -1;
				ttsVoices = null;

				showTtsEnginePicker();
			}
		}
		else if(type.equals("la"))
			chooseLocale(argN);
		else if(type.equals("p") || type.equals("pv"))
		{
			// ContactPicker.pick reports whether it launched the contact picker. Only then are the
			// row and the launching flag recorded for the result.
			if(ContactPicker.pick(this, argEdits[argN], false))
			{
				argIndex = argN;
				launchingActivity = true;
			}
		}
		else if(type.equals("prof"))
			showTaskVariablePicker(argN, false);
		else if(type.equals("m"))
		{
			argIndex = argN;
			// Code 552 uses a listener that also redraws the linked row after the pick.
			showTasks(action.getCode() == 552 ? new AltMenuItemPickListener(this, argN) :
					new MenuItemPickListener(this, argN), getTaskStore());
		}
		else if(argN == 1)
		{
			// Row 1 of codes 342 to 347 has pickers chosen by code, and for codes 344 and 347 also
			// by the mode in spinner 0. This branch is reached only when the kind matched nothing
			// above.
			int mode = getSpinnerIndex(0);

			if(actionCode == 346)
			{
				if(ContactPicker.pick(this, argEdits[argN], false))
				{
					argIndex = argN;
					launchingActivity = true;
				}
			}
			else if(actionCode == 343)
			{
				launchingActivity = true;
				showFilePicker(argN, FileKind.File, null);
			}
			else if(actionCode == 344)
			{
				switch (AppInfoMode.fromIndex(mode))
				{
				// Only the package-based modes open the app selector; the other modes take typed
				// input.
				case PackageVersion:
				case PackageVersionLabel:
				case PackageName:
					argIndex = argN;
					startActivitySafely(AppSelect.createIntent(true, false, false, false,
							true, true, null, null), 6);
					break;
				default:
					break;
				}
			}
			else if(actionCode == 347)
			{
				switch(VarArgMode.fromIndex(mode))
				{
				case TimerRemaining:
					showCollectionPicker(argN, 1250, TaskerAppWidgetConfigure.getWidgetNames(this, true), 1647);
					break;

				// Action, state and event names are each picked through createTitled, with an
				// empty argument filling the title string.
				case ActionAvailable:
					argIndex = argN;
					ChoiceDialogBuilder.createTitled(new ActionCodePickListener(this),
						StringResources.getString(this, 1304, new Object[] {""})).setItems(ActionRegistry.getActionNames()).show(this);
					break;

				case StateAvailable:
					argIndex = argN;
					ChoiceDialogBuilder.createTitled(new StateCodePickListener(this, argN),
						StringResources.getString(this, 1992, new Object[] {""})).setItems(ArgHelper.getNames()).show(this);
					break;

				case EventAvailable:
					argIndex = argN;
					ChoiceDialogBuilder.createTitled(new EventCodePickListener(this, argN),
						StringResources.getString(this, 290, new Object[] {""})).setItems(ButtonTypes.getNames()).show(this);
					break;

				default:
					break;
				}
			}
			else if(actionCode == 342)
			{
				launchingActivity = true;
				showFilePicker(argN, FileKind.File, null);
			}
			else if(actionCode == 345)
				showVariablePicker(1642);
		}
	}

	/**
	 * -1 redraws everything: the header rows (continue-on-error, label, subtitle, conditions),
	 * every argument row, the hidden rows past the argument count up to 10, and the button
	 * container. Any other value redraws just that row. Each row builds a set of visibility
	 * values, mostly hidden at first; a labelled block fills them by argument type, later rules
	 * hide rows that do not apply, and the views get the values last. Rows read spinners,
	 * checkboxes and other rows' text, so callers must redraw dependent rows after changing those.
	 */
	final void refreshArgs(int startArg)
	{
		int actionCode = action.getCode();

		if(startArg == -1)
		{
			// Only edit mode, and only codes that support it, show the continue-on-error row. A
			// beginner sees it only when the action already continues on error. The box shows the
			// opposite of stopsOnError.
			if(runMode == RunMode.None && ActionRegistry.supportsContinueOnError(actionCode) &&
					(!isBeginner() || !action.stopsOnError()))
			{
				continueOnErrorLayout.setVisibility(View.VISIBLE);
				continueOnErrorCheckbox.setChecked(!action.stopsOnError());
			}
			else
				continueOnErrorLayout.setVisibility(View.GONE);

			// Code 300 requires its label, so the checkbox is hidden, the hint is blank, and the
			// edit is shown and checked.
			boolean labelPreferred = actionCode == 300;
			labelEdit.setHint(labelPreferred ? "" :
				StringResources.getString(this, 303, new Object[0]));

			// Beginners see the label row only when the action already has a label or requires
			// one.
			if(runMode == RunMode.None && (!isBeginner() || action.hasLabel() || labelPreferred))
			{
				boolean labelRequired = labelPreferred || action.hasLabel();
				labelCheckbox.setVisibility(labelPreferred ? View.GONE : View.VISIBLE);
				if(action.hasLabel())
					labelEdit.setText(action.getLabel());

				if(labelRequired)
					labelEdit.setVisibility(View.VISIBLE);
				else
					labelEdit.setVisibility(View.GONE);

				labelCheckbox.setChecked(labelRequired);
				labelLayout.setVisibility(View.VISIBLE);
			}
			else
				labelLayout.setVisibility(View.GONE);

			String actionTitle;

			// Codes 35 and 37 get the condition-style buttons and their own condition label, and
			// code 35 also gets a fixed title. Every other code uses its own name and the standard
			// label.
			if(actionCode == 35)
			{
				actionTitle = StringResources.getString(this, 1845, new Object[0]);
				configureButtons(true, 585, 222);
				setConditionLabel(1233);
			}
			else if(actionCode == 37)
			{
				actionTitle = action.getShortName();
				configureButtons(true, 585, 222);
				setConditionLabel(2036);
			}
			else
			{
				actionTitle = action.getName();
				configureButtons(false, 585, 222);
				setConditionLabel(439);
			}

			// Example: actionIndex 2 and the name "Wait" give the subtitle "3. Wait".
			if(actionIndex >= 0)
				actionTitle = String.valueOf(actionIndex + 1) + ". " +
					actionTitle;

			getActionBar().setSubtitle(actionTitle);

			setConditions(action);
		}

		int argEnd;
		int i;
		// A full refresh covers rows 0 to argCount-1. A single-row refresh with startArg 4 runs
		// the loop once, for row 4.
		if(startArg == -1)
		{
			argEnd = action.getArgCount();
			i = 0;
		}
		else
		{
			argEnd = startArg + 1;
			i = startArg;
		}

		// JS parameter names, looked up once per refresh
		String[] paramNames = null;
		for(; i < argEnd; i++)
		{
			int pickVis = View.GONE;
			int valueVis = View.GONE;
			int clearVis = View.GONE;
			int rowVis = View.VISIBLE;
			int testVis = View.GONE;
			boolean showHint = false;
			boolean spinnerEnabled = true;
			int helpVis = View.GONE;
			int editVis = View.GONE;
			int seekerVis = View.GONE;
			int checkboxVis = View.GONE;
			int labelVis = View.GONE;
			int fileVis = View.GONE;
			int spinnerVis = View.GONE;
			int iconVis = View.GONE;

			argSetup:
			{
				// A row past the argument count is reachable only through a single-row refresh,
				// and it ends up visible but empty.
				if(i < action.getArgCount())
				{
					// The map row of code 64 is labelled as a point or marker according to the map
					// action, and codes 185 and 667 relabel rows by their mode. Any other row uses
					// the action's own label.
					String labelText =
						isMapPointArg(i) ? StringResources.getString(this, 1284, new Object[0]) :
						isMapMarkerArg(i) ? StringResources.getString(this, 1769, new Object[0]) :
						(actionCode == 185 && i == 1 && getSpinnerIndex(0) == 0) ? StringResources.getString(this, 1137, new Object[0]) :
						(actionCode == 667 && i == 4 && getUriFormat() != UriFormat.Raw) ?
							StringResources.getString(this, 1400, new Object[0]) :
						(actionCode == 667 && i == 1 && getUriFormat() == UriFormat.TableURIFormatted) ?
							StringResources.getString(this, 377, new Object[0]) :
						action.getArgLabel(getResources(), i);
					labels[i].setText(labelText);

					// The argument types follow the accessors used: 0 integer, 1 string, 2 app, 3
					// boolean, 4 image, 5 bundle, 6 label only. Most cases end with break argSetup
					// after setting their visibility, which skips the generic layout below the
					// switch.
					switch(action.getArgType(i))
					{
					case 0:
					{
						ArgItem argItem = action.getIntArg(i);
						boolean argNumeric = argItem.isSet();
						int value;
						// An unset integer shows the registered default, but the argument stays
						// unset until it is saved.
						if(argNumeric)
							value = argItem.getValue();
						else
							value = ActionRegistry.getDefaultInt(actionCode, i);

						String[] strings = ActionRegistry.getSpinnerLabels(getResources(), actionCode, i, action);
						if(strings != null)
						{
							// For code 47, an unset row 1 starts at the display mode that matches
							// the type of the scene named in row 0.
							if(actionCode == 47 && i == 1 && !argNumeric)
							{
								String name = Utils.getText(argEdits[0]);
								ProfileStore taskRef = getTaskStore();
								if(taskRef.exists(name))
									value = SceneDisplayMode.fromType(taskRef.getSceneType(name)).ordinal();
							}
							else if(actionCode == 101 && i != 0)
							{
								// Camera rows 6 to 9 of code 101 show only values the open camera
								// supports. The stored value first picks a label from the full
								// list; for example, value 2 gives strings[2]. The list is then
								// narrowed to the supported labels and sorted, and the same label
								// is searched again so the selection survives the narrowing. A
								// camera that lists nothing for a feature hides the row.
								if(!argNumeric)
									value = 0;

								String currentValue = strings[value];

								if(i == 8)
								{
									List list = CameraProxy.getSupportedValues(CameraFeature.Flash, getOrOpenCamera(), false);
									if(Utils.isEmpty(list))
										rowVis = View.GONE;
									else
									{
										Collections.sort(list);
										strings = Utils.toStringArray(CameraProxy.getLabels(res, list,
												ActionRegistry.flashLabels, ActionRegistry.flashValues));
										rowVis = View.VISIBLE;
									}
								}
								else if(i == 9)
								{
									List list = CameraProxy.getSupportedValues(CameraFeature.Focus, getOrOpenCamera(), false);
									if(Utils.isEmpty(list))
										rowVis = View.GONE;
									else
									{
										Collections.sort(list);
										strings = Utils.toStringArray(CameraProxy.getLabels(res, list,
												ActionRegistry.focusLabels, ActionRegistry.focusValues));
										rowVis = View.VISIBLE;
									}
								}
								else if(i == 7)
								{
									List list = CameraProxy.getSupportedValues(CameraFeature.White, getOrOpenCamera(), false);
									if(Utils.isEmpty(list))
										rowVis = View.GONE;
									else
									{
										Collections.sort(list);
										strings = Utils.toStringArray(CameraProxy.getLabels(res, list,
												ActionRegistry.whiteLabels, ActionRegistry.whiteValues));
										rowVis = View.VISIBLE;
									}
								}
								else if(i == 6)
								{
									List list = CameraProxy.getSupportedValues(CameraFeature.Scene, getOrOpenCamera(), false);
									if(Utils.isEmpty(list))
										rowVis = View.GONE;
									else
									{
										Collections.sort(list);
										strings = Utils.toStringArray(CameraProxy.getLabels(res, list,
												ActionRegistry.sceneLabels, ActionRegistry.sceneValues));
										rowVis = View.VISIBLE;
									}
								}
								else
									rowVis = View.VISIBLE;

								value = Utils.indexOf(currentValue, strings);
							}

							// Code 820 packs two flags into one integer, which the bits map to a
							// row 0 spinner position. Value 1 gives 1, value 2 gives 2, value 3
							// gives 3, and 0 gives 0. Higher bits are ignored, so 5 also gives 1.
							// saveUiToAction maps the position straight back.
							if(actionCode == 820)
							{
								int varKind =
									((value & 1) > 0) ?
										(value & 2) > 0 ? 3 : 1 :
										(value & 2) > 0 ? 2 : 0;
								setSpinnerRes(0, 5, varKind);
							}
							else
								setupSpinner(i, strings, value);

							// With only one camera, the spinner is forced to it (0 for rear, 1 for
							// front) and disabled. With both cameras it stays editable.
							if(actionCode == 101 && i == 0)
							{
								int frontVal = CameraProxy.getCameraIndex(1);
								int backVal = CameraProxy.getCameraIndex(0);

								boolean frontOK = (frontVal != -1);
								boolean rearOK = (backVal != -1);
								Logger.log("ActionEdit", "camera: front index : " + frontVal + " rear: " + backVal);

								if(frontOK && rearOK)
									spinnerEnabled = true;
								else
								{
									if(rearOK)
										spinners[i].setSelection(0, false);
									else if(frontOK)
										spinners[i].setSelection(1, false);

									spinnerEnabled = false;
								}
							}
							helpVis = View.GONE; pickVis = View.GONE; checkboxVis = View.GONE; iconVis = View.GONE;
							labelVis = View.VISIBLE; fileVis = View.GONE; spinnerVis = View.VISIBLE; editVis = View.GONE;
							seekerVis = View.GONE; testVis = View.GONE; valueVis = View.GONE;
							break argSetup;
						}

						// Seek-bar integers. A variable value shows a text edit instead. The reset
						// button appears only in edit mode, and then only for non-beginners or
						// when the value is a variable.
						if(ActionRegistry.isSeekerArg(actionCode, i))
						{
							if(runMode == RunMode.None && (!isBeginner() || argItem.isVariable()))
								clearVis = View.VISIBLE;
							else
								clearVis = View.GONE;

							if(argIsVariable[i])
							{
								setItemText(argItem, i);
								helpVis = View.GONE; rowVis = View.VISIBLE; checkboxVis = View.GONE; labelVis = View.VISIBLE;
								editVis = View.VISIBLE; seekerVis = View.GONE; fileVis = View.GONE; testVis = View.GONE;
								spinnerVis = View.GONE; valueVis = View.GONE; pickVis = View.GONE; iconVis = View.GONE;
								break argSetup;
							}

							// Some codes take their range from live data. Code 67 row 2 is capped
							// at the element count of the project in row 0. Volume codes are
							// capped at the stream maximum and use the current volume when unset.
							// Code 999 uses the level's maximum, never above 255. Unset code 130
							// starts at 5, and unset code 810 starts at the current system
							// brightness.
							int maxVal = ActionRegistry.getMaxValue(actionCode, i);
							if(actionCode == 67 && i == 2)
							{
								maxVal = getElementNamesFor(Utils.getText(argEdits[0]), -1).size();
								if(value > maxVal)
									value = maxVal;
							}
							else if(ActionRegistry.getVolumeStream(actionCode) != -1 && i == 0)
							{
								AudioManager am = (AudioManager)SystemServices.get(this,
										"audio", "ActionEdit", "suia");
								if(am == null)
								{
									Utils.showError(this, 1601, new Object[0]);
									maxVal = 0;
								}
								else
								{
									int streamCode = ActionRegistry.getVolumeStream(actionCode);
									maxVal = am.getStreamMaxVolume(streamCode);
									if(!argNumeric)
										value = am.getStreamVolume(streamCode);
								}
							}
							else if(actionCode == 999)
							{
								maxVal = LevelValues.getMax(Utils.getText(argEdits[0]));
								// -1 from LevelValues means no known maximum, which also falls
								// back to 255.
								if(maxVal == -1 || maxVal > 255)
									maxVal = 255;
							}
							else if(actionCode == 130 && !argNumeric)
								value = 5;
							else if(actionCode == 810 && !argNumeric)
							{
								ContentResolver cr = getContentResolver();
								if(cr != null)
								{
									try
									{
										// A missing brightness setting leaves the value as it was.
										value = android.provider.Settings.System.getInt(cr,
												"screen_brightness");
									}
									catch(android.provider.Settings.SettingNotFoundException e)
									{
									}
								}
							}

							// Integer.MIN_VALUE means there is no minimum. Otherwise the bar runs
							// from 0 to max - min with progress at value - min. Example: min 1,
							// max 10 and value 4 give a bar of 9 with progress 3, and saving adds
							// min back to give 4.
							int minVal = ActionRegistry.getMinValue(actionCode, i);
							argSeekBars[i].setMax(minVal == Integer.MIN_VALUE ? maxVal : maxVal - minVal);
							argSeekBars[i].setProgress(minVal == Integer.MIN_VALUE ? value : value - minVal);

							String textVal = Integer.toString(value);

							// For plugins, 0 and the full value get named labels instead of
							// numbers.
							if(ActionRegistry.isPluginAction(action.getCode()))
							{
								if(value == 0)
									textVal = StringResources.getString(this, 270, new Object[0]);
								else if(value == CodeNames.getFullValue())
									textVal = StringResources.getString(this, 295, new Object[0]);
							}

							// Code 47 and codes with a linked row take their label from
							// onProgressChanged, so it matches what a drag would show, including
							// named labels for special values.
							if(actionCode != 47 && !ActionRegistry.hasLinkedArg(actionCode))
							{
								String suffix = ActionRegistry.getUnitSuffix(actionCode, i);
								if(suffix != null)
									textVal = textVal + suffix;

								argValueViews[i].setText(textVal);
							}
							else
								onProgressChanged(argSeekBars[i], value - minVal, true);

							rowVis = View.VISIBLE; checkboxVis = View.GONE; editVis = View.GONE; seekerVis = View.VISIBLE;
							fileVis = View.GONE; testVis = View.GONE; spinnerVis = View.GONE; valueVis = View.VISIBLE;
							pickVis = View.GONE; helpVis = View.GONE; iconVis = View.GONE; labelVis = View.VISIBLE;
							break argSetup;
						}

						// ints represented by edit boxes
						argEdits[i].setLines(1);
						// Plain integers use a one-line edit limited to 40 characters. Codes 794
						// and 795 use the standard number input type instead of the one the other
						// codes get.
						argEdits[i].setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});

						if(actionCode != 794 && actionCode != 795)
							SystemServices.setInputType(argEdits[i], 12290);
						else
							SystemServices.setInputType(argEdits[i], InputType.TYPE_CLASS_NUMBER);

						// Code 915 rows get a picker for the CPU's frequencies.
						if(actionCode == 915)
							pickVis = View.VISIBLE;
						else
							pickVis = View.GONE;

						ArgItem editItem = action.getIntArg(i);

						// Code 188 rows show a hint, and a stored 0 there shows as empty.
						showHint = (actionCode == 188);

						// A variable shows its name and a set value shows its number. Unset
						// defaults are "0" for code 60 row 6; for code 915, the chosen CPU's
						// minimum frequency in row 2 and its maximum in the other rows; "80" for
						// codes 116 and 118; and an empty edit for everything else.
						if(editItem.isVariable())
							argEdits[i].setText(editItem.getVariable());
						else if(editItem.isSet())
						{
							if(actionCode == 188 && editItem.getValue() == 0)
								argEdits[i].setText("");
							else
								argEdits[i].setText(Integer.toString(editItem.getValue()));
						}
						else if(actionCode == 60 && i == 6)
							argEdits[i].setText("0");
						else if(actionCode == 915)
						{
							if(i == 2)
								argEdits[i].setText(String.valueOf(RangeCheck.getMinFrequency(getSpinnerIndex(0))));
							else
								argEdits[i].setText(String.valueOf(RangeCheck.getMaxFrequency(getSpinnerIndex(0))));
						}
						else if(actionCode != 118 && actionCode != 116)
							argEdits[i].setText("");
						else
							argEdits[i].setText("80");

						helpVis = View.GONE; iconVis = View.GONE; editVis = View.VISIBLE; seekerVis = View.GONE;
						labelVis = View.VISIBLE; testVis = View.GONE; valueVis = View.GONE; rowVis = View.VISIBLE;
						checkboxVis = View.GONE; fileVis = View.GONE; spinnerVis = View.GONE;
						break argSetup;
					}
					case 1:
					{
						String argType = ActionRegistry.getArgKind(actionCode, i);
						ArgSpec argSpec = action.getStringArg(i);

						// Scene arguments resolve in order: the stored name in the store, then a
						// built-in scene of that name, then the default scene for the row. The
						// value view shows the display name, while the hidden edit keeps the raw
						// name that saving and validation read.
						if(ActionRegistry.isSceneArg(actionCode, i))
						{
							ProfileStore taskRef = getTaskStore();
							Scene scene = null;
							if(argSpec.isSet())
							{
								String name = argSpec.getValue();
								if(taskRef.exists(name))
									scene = taskRef.getScene(name);
								else
									scene = ActionRegistry.getBuiltInScene(this, name);
							}
							if(scene == null)
								scene = ActionRegistry.getDefaultScene(this, actionCode, i);
							ActionRegistry.bindScene(this, getTaskStore(), scene, action, i, null);

							argValueViews[i].setText(SceneNames.getDisplayName(this, scene.getName()));
							argEdits[i].setText(scene.getName());
							setupSceneArg(taskRef, i, scene);
							helpVis = View.GONE; rowVis = View.VISIBLE; editVis = View.GONE; seekerVis = View.GONE;
							checkboxVis = View.GONE; labelVis = View.VISIBLE; testVis = View.GONE; fileVis = View.GONE;
							valueVis = View.VISIBLE; spinnerVis = View.GONE; pickVis = View.GONE; iconVis = View.VISIBLE;
							break argSetup;
						}

						String val = argSpec.getValue();

						// Optional rows show a hint, and the "var" rows below use this to skip the
						// "%" prefill.
						showHint = !ActionRegistry.isArgRequired(actionCode, i);

						// Code 101 row 5 defaults to the last size the camera lists. A typed size
						// the camera lacks only gives a warning, and none at all when the text
						// holds a variable.
						if(actionCode == 101 && i == 5)
						{
							String[] ids = CameraProxy.getPictureSizes(getOrOpenCamera(), false);
							if(!Utils.isEmpty(ids))
							{
								if(TextUtils.isEmpty(val))
									val = ids[ids.length - 1];
								else if(CameraProxy.findSize(val, ids) == null && !VariableStore.containsVariable(val))
									Utils.showWarning(this, 402, new Object[0]);
							}
						}

						// The zoom value of map action SetZoom is a bar from 1 to 21, stored as
						// progress = zoom - 1. So "7" gives progress 6, and empty text gives 15.
						// Text that is not a number switches the row to variable mode, and a
						// variable value without "%" is replaced by a bare "%".
						if(isZoomArg(i))
						{
							Integer intVal;

							if(TextUtils.isEmpty(val))
								intVal = 15;
							else
							{
								intVal = Utils.parseInt(val);
								if(intVal == null)
									argIsVariable[i] = true;
							}

							if(argIsVariable[i])
							{
								if(!val.startsWith("%"))
									val = "%";
								argEdits[i].setLines(1);
								SystemServices.setInputType(argEdits[i], 524289);
								Utils.setText(argEdits[i], val);
								valueVis = View.GONE;
								editVis = View.VISIBLE;
								seekerVis = View.GONE;
							}
							else
							{
								if(intVal == null)
									intVal = 15;
								argSeekBars[i].setMax(20);
								argSeekBars[i].setProgress(intVal.intValue() - 1);
								argValueViews[i].setText(String.valueOf(intVal));
								seekerVis = View.VISIBLE;
								valueVis = View.VISIBLE;
								editVis = View.GONE;
							}
							clearVis = View.VISIBLE;
							helpVis = View.GONE; testVis = View.GONE; labelVis = View.VISIBLE; rowVis = View.VISIBLE;
							checkboxVis = View.GONE; fileVis = View.GONE; spinnerVis = View.GONE; pickVis = View.GONE;
							iconVis = View.GONE;
							break argSetup;
						}

						// Code 999 shows the levels in a spinner, and an unknown stored level
						// selects the first.
						if(actionCode == 999)
						{
							int index = Utils.indexOf(val, LevelValues.getLevels());
							String[] levels = LevelValues.getLevels();
							if(index == -1)
								index = 0;
							setupSpinner(i, levels, index);
							helpVis = View.GONE; rowVis = View.VISIBLE; pickVis = View.GONE; checkboxVis = View.GONE;
							iconVis = View.GONE; labelVis = View.VISIBLE; fileVis = View.GONE; spinnerVis = View.VISIBLE;
							editVis = View.GONE; seekerVis = View.GONE; testVis = View.GONE; valueVis = View.GONE;
							break argSetup;
						}

						// The input type and typeface start at the defaults and are changed for
						// the listed kinds. "c", "cv" and "p" get phone input, and "score" rows
						// get a monospace typeface.
						int inputType = 524289;
						Typeface typeface = Typeface.DEFAULT;

						if(argType.equals("c") ||
								argType.equals("cv") ||
								argType.equals("p"))
							inputType = InputType.TYPE_CLASS_PHONE;
						else if(argType.equals("w") ||
								argType.equals("a") ||
								argType.equals("at") ||
								argType.equals("m"))
							inputType = 532481;
						else if(argType.equals("let"))
							inputType = 528385;
						else if(argType.equals("var") ||
								argType.equals("uvar"))
						{
							// Empty required variable rows are prefilled with "%", except row 1 of
							// codes 415 and 416.
							if(val.length() == 0 && !showHint &&
									(actionCode != 415 && actionCode != 416 || i != 1))
								val = "%";
						}
						else if(argType.equals("sename") && TextUtils.isEmpty(val))
						{
							// An empty element row is filled in when exactly one element of the
							// project in row 0 has a type that supports this action.
							Set elementTypes = ElementData.getElementTypes(actionCode);
							Set matchingNames = new HashSet<>();
							String projName = Utils.getText(argEdits[0]);
							List elementNames = getElementNames(projName);
							if(elementNames != null)
							{
								for(String elementName : (List<String>)elementNames)
								{
									ElementType type = lookupElementType(projName, elementName);
									if(type != null && elementTypes.contains(type))
										matchingNames.add(elementName);
								}
								if(matchingNames.size() == 1)
									val = (String)matchingNames.iterator().next();
							}
							inputType = 532481;
						}
						else if(argType.equals("sname"))
						{
							// An empty scene row takes the editor's own scene when it is listed,
							// and otherwise the only scene if there is just one.
							if(TextUtils.isEmpty(val))
							{
								List sceneNames = getSceneNames();

								if(sceneName != null && sceneNames.contains(sceneName))
									val = sceneName;
								else if(sceneNames.size() == 1)
									val = (String)sceneNames.get(0);
							}
							inputType = 532481;
						}
						else if(actionCode == 457 && TextUtils.isEmpty(val))
						{
							inputType = 532481;
							// For code 457 with no value, the row shows the default ringtone name
							// of the chosen type, or "Silent" when there is none.
							val = RingtoneHelper.getDefaultName(this,
									ActionRegistry.getRingtoneType(getSpinnerIndex(0)));
							if(val == null)
								val = "Silent";
						}
						else if(argType.equals("cpug"))
						{
							if(TextUtils.isEmpty(val))
								val = RangeCheck.getGovernor(getSpinnerIndex(0));
						}
						else if(argType.equals("s"))
							inputType = 540673;
						else if(argType.equals("pp"))
							inputType = 524417;

						// Kinds listed here get the pick button, which opens the matching picker
						// in showArgPicker.
						if(argType.equals("col") ||
								argType.equals("zelem") ||
								argType.equals("zwidg") ||
								argType.equals("act") ||
								argType.equals("a") ||
								argType.equals("at") ||
								argType.equals("p") ||
								argType.equals("pv") ||
								argType.equals("f") ||
								argType.equals("d") ||
								argType.equals("m") ||
								argType.equals("i") ||
								argType.equals("b") ||
								argType.equals("l") ||
								argType.equals("la") ||
								argType.equals("r") ||
								argType.equals("mime") ||
								argType.equals("prof") ||
								argType.equals("rtn") ||
								argType.equals("cloc") ||
								argType.equals("ctit") ||
								argType.equals("ccal") ||
								argType.equals("tz") ||
								argType.equals("iuri") ||
								argType.equals("cpug") ||
								argType.equals("cpuf") ||
								argType.equals("sname") ||
								argType.equals("sename") ||
								argType.equals("psize") ||
								argType.equals("js") ||
								argType.equals("jsl") ||
								argType.equals("score") ||
								argType.equals("jfu") ||
								argType.equals("jc") ||
								argType.equals("jp"))
							pickVis = View.VISIBLE;

						helpVis = (actionCode == 664 && (i == 1 || i == 2)) ? View.VISIBLE : View.GONE;

						// The rows listed first get a test button that opens the function picker.
						// In TableURIFormatted mode, code 667 row 1 has neither a pick nor a test
						// button. "score" and "js" rows get the test-task icon with their own
						// input type, and code 131 row 0 gets a button that opens the named script
						// file.
						if(actionCode == 37 ||
								(actionCode == 39 && i == 1) ||
								(actionCode == 877 && (i == 4 || i == 5 || i == 6)) ||
								(actionCode == 664 && (i == 1 || i == 0 || (i >= 3 && i <= 9))) ||
								(actionCode == 665 && i == 1))
						{
							argTestButtons[i].setImageResource(AttrUtil.getResourceId(this, R.attr.iconCoffee));
							testVis = View.VISIBLE;
						}
						else if(actionCode == 667 && i == 1 && getUriFormat() == UriFormat.TableURIFormatted)
						{
							pickVis = View.GONE;
							testVis = View.GONE;
						}
						else if(argType.equals("score"))
						{
							argTestButtons[i].setImageResource(AttrUtil.getResourceId(this, R.attr.iconTestTask));
							typeface = Typeface.MONOSPACE;
							inputType = 528385;
							testVis = View.VISIBLE;
						}
						else if(argType.equals("js"))
						{
							argTestButtons[i].setImageResource(AttrUtil.getResourceId(this, R.attr.iconTestTask));
							argEdits[i].setGravity(51);
							inputType = 524433;
							testVis = View.VISIBLE;
						}
						else if(actionCode == 131 && i == 0)
						{
							testVis = View.VISIBLE;
							argTestButtons[i].setImageResource(AttrUtil.getResourceId(this, R.attr.iconDir));
						}

						// Per-code overrides: row 1 of codes 342, 343, 346 and 347 always gets a
						// picker. Code 344 gets one only in modes not typed by hand, and code 135
						// row 2 only when labels exist. Row 1 of codes 559 and 699 defaults to
						// "default:default".
						if(actionCode == 347 && i == 1)
						{
							inputType = VarArgMode.getInputType(getSpinnerIndex(0));
							pickVis = View.VISIBLE;
						}
						else if(actionCode == 342 && i == 1)
							pickVis = View.VISIBLE;
						else if(actionCode == 343 && i == 1)
							pickVis = View.VISIBLE;
						else if(actionCode == 344 && i == 1)
							pickVis = AppInfoMode.isManualEntry(AppInfoMode.fromIndex(getSpinnerIndex(0))) ?
									View.GONE : View.VISIBLE;
						else if(actionCode == 346 && i == 1)
							pickVis = View.VISIBLE;
						else if(actionCode == 135 && i == 2 && actionLabels != null && actionLabels.size() > 0)
							pickVis = View.VISIBLE;
						else if(TextUtils.isEmpty(val) &&
								((actionCode == 559 && i == 1) || (actionCode == 699 && i == 1)))
							val = "default:default";

						// Code 69 row 3 shows the config button, which opens the scene element
						// editor.
						fileVis = (actionCode == 69 && i == 3) ? View.VISIBLE : View.GONE;

						// Rows registered with more than one line get multi-line input.
						int lines = ActionRegistry.getLineCount(actionCode, i);
						if(lines > 1)
							inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

						super.setArgLines(i, lines);

						// Code 15 row 0 limits input to eight characters only while the stored
						// value is shorter than that, so setText does not cut a longer existing
						// value.
						if(actionCode == 15 && i == 0 && (val == null || val.length() < 8))
							argEdits[i].setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
						// other text rows take any length, whatever the row held before
						else
							argEdits[i].setFilters(new InputFilter[0]);

						// The text is set before the input type and typeface, and the cursor then
						// moves to the end.
						argEdits[i].setText(val);
						SystemServices.setInputType(argEdits[i], inputType);
						argEdits[i].setTypeface(typeface);
						Utils.moveCursorToEnd(argEdits[i]);

						spinnerVis = View.GONE; labelVis = View.VISIBLE; valueVis = View.GONE; iconVis = View.GONE;
						rowVis = View.VISIBLE; checkboxVis = View.GONE; editVis = View.VISIBLE; seekerVis = View.GONE;
						break argSetup;
					}
					case 2:
					{
						// An app argument shows its name and icon once set. An unset row shows a
						// warning icon, except code 443 row 2, which shows a generic icon.
						// Clicking the icon opens the app selector.
						AppSelection target = action.getAppArg(i);
						Drawable icon = null;

						if(target.isSet())
						{
							valueVis = View.VISIBLE;
							argValueViews[i].setText(target.getDisplayName());
							icon = target.getIcon(getPackageManager());
						}
						else if(action.getCode() == 443 && i == 2)
							icon = AttrUtil.getDrawable(this, R.attr.iconIcon);

						if(icon == null)
							icons[i].setImageResource(R.drawable.cust_warning);
						else
							icons[i].setImageDrawable(icon);

						helpVis = View.GONE; editVis = View.GONE; seekerVis = View.GONE; labelVis = View.VISIBLE;
						testVis = View.GONE; rowVis = View.VISIBLE; checkboxVis = View.GONE; fileVis = View.GONE;
						spinnerVis = View.GONE; pickVis = View.GONE; iconVis = View.VISIBLE;
						break argSetup;
					}
					case 3:
					{
						ArgValue val = action.getBoolArg(i);

						// Registered value spinners store the selected position. Other boolean
						// rows use a checkbox, with the registered default when unset.
						if(ActionRegistry.isValueSpinner(actionCode, i))
						{
							setupSpinner(i, ActionRegistry.getValueLabels(actionCode, i),
									val.isSet() ? val.getInt() : 0);
							helpVis = View.GONE; rowVis = View.VISIBLE; editVis = View.GONE; pickVis = View.GONE;
							checkboxVis = View.GONE; iconVis = View.GONE; labelVis = View.VISIBLE; seekerVis = View.GONE;
							testVis = View.GONE; fileVis = View.GONE; spinnerVis = View.VISIBLE; valueVis = View.GONE;
							break argSetup;
						}

						argCheckBoxes[i].setChecked(val.isSet() ? val.isOn() :
							ActionRegistry.getDefaultBool(actionCode, i));
						helpVis = View.GONE; rowVis = View.VISIBLE; editVis = View.GONE; fileVis = View.GONE;
						spinnerVis = View.GONE; checkboxVis = View.VISIBLE; labelVis = View.VISIBLE; seekerVis = View.GONE;
						testVis = View.GONE; pickVis = View.GONE; valueVis = View.GONE; iconVis = View.GONE;
						break argSetup;
					}
					case 4:
					{
						// For image rows, setTextArg returning true shows the image as text in the
						// edit. Otherwise the reset button is kept only in edit mode for
						// non-beginners, and code 60 row 8 falls back to a place icon. A drawn
						// icon shows the crop test button when the image comes from a file.
						if(actionCode != 138)
							clearVis = View.VISIBLE;
						else
							clearVis = View.GONE;

						ArgImage image = action.getImageArg(i);

						if(setTextArg(image, i))
						{
							helpVis = View.GONE; editVis = View.VISIBLE; seekerVis = View.GONE; labelVis = View.VISIBLE;
							rowVis = View.VISIBLE; checkboxVis = View.GONE; testVis = View.GONE; valueVis = View.GONE;
							fileVis = View.GONE; spinnerVis = View.GONE; pickVis = View.GONE; iconVis = View.GONE;
							break argSetup;
						}

						clearVis = !isBeginner() && runMode == RunMode.None ? clearVis : View.GONE;

						if(actionCode == 60 && i == 8 && image.isBlank())
							image.setDefault(getResources(), AttrUtil.getResourceId(this, R.attr.iconPlace));

						if(drawIconArg(action, i))
						{
							testVis = image.isFile() ? View.VISIBLE : View.GONE;
							helpVis = View.GONE; valueVis = View.GONE; editVis = View.GONE; seekerVis = View.GONE;
							labelVis = View.VISIBLE; rowVis = View.VISIBLE; checkboxVis = View.GONE; fileVis = View.GONE;
							spinnerVis = View.GONE; pickVis = View.GONE; iconVis = View.VISIBLE;
							break argSetup;
						}

						helpVis = View.GONE; rowVis = View.VISIBLE; editVis = View.GONE; seekerVis = View.GONE;
						checkboxVis = View.GONE; labelVis = View.VISIBLE; testVis = View.GONE; fileVis = View.GONE;
						valueVis = View.VISIBLE; spinnerVis = View.GONE; pickVis = View.GONE; iconVis = View.VISIBLE;
						break argSetup;
					}
					case 5:
					{
						// Bundle rows show their blurb, styled by status. Plugin row 0 shows the
						// config button that opens the plugin editor; other bundle rows leave the
						// switch and take the generic layout below, with the value view still
						// visible.
						BundleSource bundleSource = action.getBundleArg(i);
						argValueViews[i].setText(bundleSource.getBlurb());
						CodeNames.styleBlurb(argValueViews[i], bundleSource.getStatus());
						valueVis = View.VISIBLE;

						if(ActionRegistry.isPluginAction(actionCode) && i == 0)
						{
							helpVis = View.GONE; rowVis = View.VISIBLE; editVis = View.GONE; seekerVis = View.GONE;
							checkboxVis = View.GONE; labelVis = View.VISIBLE; testVis = View.GONE; fileVis = View.VISIBLE;
							valueVis = View.VISIBLE; spinnerVis = View.GONE; pickVis = View.GONE; iconVis = View.GONE;
							break argSetup;
						}
						break;
					}
					case 6:
						helpVis = View.GONE; rowVis = View.VISIBLE; editVis = View.GONE; seekerVis = View.GONE;
						checkboxVis = View.GONE; labelVis = View.VISIBLE; testVis = View.GONE; fileVis = View.GONE;
						valueVis = View.GONE; spinnerVis = View.GONE; pickVis = View.GONE; iconVis = View.GONE;
						break argSetup;

					default:
						Logger.error("ActionEdit", "setUIFromAction: bad arg type");
						break;
					}

					// The generic layout for rows the switch did not finish: the label only, plus
					// any value view set above.
					helpVis = View.GONE; rowVis = View.VISIBLE; editVis = View.GONE; seekerVis = View.GONE;
					checkboxVis = View.GONE; labelVis = View.VISIBLE; testVis = View.GONE; fileVis = View.GONE;
					spinnerVis = View.GONE; pickVis = View.GONE; iconVis = View.GONE;
				}
				else
				{
					helpVis = View.GONE; editVis = View.GONE; seekerVis = View.GONE; labelVis = View.GONE;
					rowVis = View.VISIBLE; testVis = View.GONE; valueVis = View.GONE; checkboxVis = View.GONE;
					fileVis = View.GONE; spinnerVis = View.GONE; pickVis = View.GONE; iconVis = View.GONE;
				}
			}

			// The variable button follows the edit, except on the rows of codes 131, 129 and 664
			// listed here.
			int varVis = (actionCode == 131 && (i == 1 || i == 0)) ||
					(actionCode == 129 && i == 1) ||
					(actionCode == 664 && i == 2) ? View.GONE : editVis;

			// hide rows that don't apply to the current settings
			if(ActionRegistry.isPluginAction(actionCode))
			{
				// Plugin rows 1 and 2 are never shown.
				if(i == 1 || i == 2)
					rowVis = View.GONE;
			}
			else if(actionCode == 667)
			{
				UriFormat uriFormat = getUriFormat();

				// Code 667 hides rows by URI format: Raw hides rows 2, 3 and 6, and
				// TableURIFormatted hides rows 2 and 9.
				if(uriFormat == UriFormat.Raw && (i == 2 || i == 3 || i == 6))
					rowVis = View.GONE;
				else if(uriFormat == UriFormat.TableURIFormatted && (i == 2 || i == 9))
					rowVis = View.GONE;
			}
			else if(actionCode == 490 && i == 1 && (getSpinnerIndex(0) != 0 || !Utils.hasFlash()))
				rowVis = View.GONE;
			else if(actionCode == 51 && i == 4)
			{
				// Code 51 row 4 shows only for text-edit elements, or when the element's type
				// cannot be found.
				String projName = getFirstArgText();
				String elName = Utils.getText(argEdits[1]);
				if(projName != null && elName != null)
				{
					ElementType type = lookupElementType(projName, elName);
					if(type != null && type != ElementType.TEXTEDIT)
						rowVis = View.GONE;
				}
			}
			else if(((actionCode == 536 && i == 5) ||
					(actionCode == 523 && i == 5) ||
					(actionCode == 525 && i == 6) ||
					(actionCode == 538 && i == 5)) &&
					!FeatureCheck.supportsExtendedArgs())
				rowVis = View.GONE;
			else if(((actionCode == 536 && i == 3) ||
					(actionCode == 523 && i == 3) ||
					(actionCode == 525 && i == 3) ||
					(actionCode == 538 && i == 3)) &&
					!HardwareCheck.supportsNotificationIcons())
				rowVis = View.GONE;
			else if(actionCode == 60 && (i == 4 || i == 5) && Utils.isTelevision())
				rowVis = View.GONE;
			else if(actionCode == 376 && i == 3 && !argCheckBoxes[2].isChecked())
				rowVis = View.GONE;
			else if(actionCode == 109 && i == 0 && !ImageCache.isSupported())
				rowVis = View.GONE;
			else if(actionCode == 123 && i == 5)
				rowVis = View.GONE;
			else if(actionCode == 406 && i == 1 && StorageAccess.isRestricted())
				rowVis = View.GONE;
			else if(actionCode == 173 && i == 1)
			{
				if(MyVpnService.isDisconnectMode(getSpinnerIndex(0)) || !VpnCheck.isSupported())
					rowVis = View.GONE;
			}
			else if(actionCode == 133)
			{
				boolean useCameraFlag = usesCameraFlag();
				if((useCameraFlag && i == 1) || (!useCameraFlag && i == 2))
					rowVis = View.GONE;
			}
			else if(actionCode == 111 && i == 0 && Utils.getSdkVersion() >= 19)
			{
				// On SDK 19 and later this row and code 810 row 3 are hidden and their values
				// cleared, so what is saved is empty or unchecked.
				rowVis = View.GONE;
				Utils.setText(argEdits[i], "");
			}
			else if(actionCode == 41 && i == 2 && !ActionRegistry.hasSmsSupport(this))
				rowVis = View.GONE;
			else if(actionCode == 810 && i == 3 && Utils.getSdkVersion() >= 19)
			{
				rowVis = View.GONE;
				argCheckBoxes[i].setChecked(false);
			}
			else if(i == 1 && ArgRules.hasDependentArg(actionCode) && !ArgRules.isArgEnabled(actionCode, getSpinnerIndex(0)))
				rowVis = View.GONE;
			else if(actionCode == 185 && i == 1 && getSpinnerIndex(0) == 4)
				rowVis = View.GONE;
			else if(actionCode == 442 && i == 1 && getSpinnerIndex(0) == 0)
				rowVis = View.GONE;
			else if(actionCode == 559 && i == 6 && Utils.getSdkVersion() <= 14)
				rowVis = View.GONE;
			else if(actionCode == 53 && i == 3)
			{
				// Code 53 row 3 applies only to the Find and LoadURL actions in spinner 2, whose
				// position is read as the FindAction ordinal.
				FindAction findAction = FindAction.values()[getSpinnerIndex(2)];
				boolean avail =
					(findAction == FindAction.Find) ||
					(findAction == FindAction.LoadURL);
				if(!avail)
					rowVis = View.GONE;
			}
			else if(actionCode == 60 &&
					Utils.getText(argEdits[3]).length() == 0 &&
					(i == 4 || i == 5))
				rowVis = View.GONE;
			else if(actionCode == 60 && i == 7)
			{
				// Code 60 row 7 needs a non-zero number in row 6, and rows 4 and 5 need text in
				// row 3. afterTextChanged redraws these rows as rows 3 and 6 are typed in.
				Integer val = Utils.parseInt(Utils.getText(argEdits[6]));
				if(val == null || val.intValue() == 0)
					rowVis = View.GONE;
			}
			else if(actionCode == 598 && i == 7 && !argCheckBoxes[6].isChecked())
				rowVis = View.GONE;
			else if(actionCode == 443 && i == 2 && !argCheckBoxes[1].isChecked())
				rowVis = View.GONE;
			else if(actionCode == 15 && i == 0)
			{
				// Code 15 row 0 is hidden while boolean arg 4 is on. The checkbox click writes
				// that arg before redrawing row 0.
				if(action.getBoolArg(4).isOn())
					rowVis = View.GONE;
			}
			else if(actionCode == 64 && i == 3)
			{
				MapAction mapAction = MapAction.values()[getSpinnerIndex(2)];
				boolean enabled =
					(mapAction == MapAction.MoveToMarker) ||
					(mapAction == MapAction.MoveToMarkerAnimated) ||
					(mapAction == MapAction.MoveToPoint) ||
					(mapAction == MapAction.MoveToPointAnimated) ||
					(mapAction == MapAction.SetZoom);
				if(!enabled)
					rowVis = View.GONE;
			}
			else if(actionCode == 135)
			{
				if(!ActionRegistry.isListArgEnabled(getSpinnerIndex(0), i))
					rowVis = View.GONE;
			}
			else if(actionCode == 47)
			{
				// For code 47, rows 2 and 3 hide for dialog overlay types and row 4 hides for
				// full-window types, both read from spinner 1.
				if(i != 2 && i != 3)
				{
					if(i == 4 && Scene.isFullWindow(OverlayType.values()[getSpinnerIndex(1)]))
						rowVis = View.GONE;
				}
				else if(Scene.isDialogType(OverlayType.values()[getSpinnerIndex(1)]))
					rowVis = View.GONE;
			}
			else if(actionCode == 119)
			{
				// Code 119 rows follow spinner 0: row 4 shows only in mode 0, row 1 hides in mode
				// 1, and row 3 hides in mode 2.
				int mode = getSpinnerIndex(0);
				if(i == 4)
				{
					if(mode != 0)
						rowVis = View.GONE;
				}
				else if(i == 1)
				{
					if(mode == 1)
						rowVis = View.GONE;
				}
				else if(i == 3 && mode == 2)
					rowVis = View.GONE;
			}
			else if(actionCode == 444 && i == 1 && getSpinnerIndex(0) != 1)
				rowVis = View.GONE;
			else if(actionCode == 643 && i == 1 && getSpinnerIndex(0) != 0)
				rowVis = View.GONE;
			else if(actionCode == 664)
			{
				// Code 664 reads the class and method from string arg 2. Row 0 appears only for a
				// known class, with the class label appended. Rows 3 to 9 are the method's
				// parameters, looked up once per refresh and cached in paramNames. Example: a
				// method with two parameters shows rows 3 and 4 labelled with their names and
				// hides rows 5 to 9.
				String classAndMethod = action.getStringArg(2).getValue();

				if(i == 0)
				{
					String className = null;
					String[] parts = JsHelper.splitClassAndMethod(classAndMethod);
					if(parts != null)
						className = JsHelper.getClassName(parts[1], false);

					if(JsHelper.isKnownClass(className))
						labels[i].append(" " + JsHelper.classLabel(JsHelper.shortName(className)));
					else
						rowVis = View.GONE;
				}
				else if(i >= 3 && i <= 9)
				{
					if(paramNames == null)
					{
						String[] parts = JsHelper.splitClassAndMethod(classAndMethod);
						if(parts != null)
							paramNames = JsHelper.getParamNames(parts[1], false);
					}

					if(paramNames != null)
					{
						int paramIndex = i - 3;
						if(paramIndex >= paramNames.length)
							rowVis = View.GONE;
						else
						{
							String paramName = paramNames[paramIndex];
							labels[i].append(" " + JsHelper.paramLabel(JsHelper.shortName(paramName)));
						}
					}
					else
						rowVis = View.GONE;
				}
			}
			else if(i == 0 && actionCode == 915 && RangeCheck.getCpuCount() < 2)
				rowVis = View.GONE;

			// Only now are the values applied. The plus and minus buttons follow the seek bar, and
			// the config button follows fileVis.
			int warnVis = action.hasArgWarning(i) ? View.VISIBLE : View.GONE;

			problemIcons[i].setVisibility(warnVis);
			labels[i].setVisibility(labelVis);
			argValueViews[i].setVisibility(valueVis);
			argEdits[i].setVisibility(editVis);
			varButtons[i].setVisibility(varVis);
			argEdits[i].setHint(showHint ? StringResources.getString(this, 303, new Object[0]) : "");
			iconFrames[i].setVisibility(iconVis);
			argTestButtons[i].setVisibility(testVis);
			argCheckBoxes[i].setVisibility(checkboxVis);
			spinners[i].setVisibility(spinnerVis);
			// A spinner's enabled state is changed only while the spinner is shown.
			if(spinnerVis == View.VISIBLE)
				spinners[i].setEnabled(spinnerEnabled);
			argSeekBars[i].setVisibility(seekerVis);
			plusButtons[i].setVisibility(seekerVis);
			minusButtons[i].setVisibility(seekerVis);
			resetButtons[i].setVisibility(clearVis);
			chooseButtons[i].setVisibility(pickVis);
			argConfigButtons[i].setVisibility(fileVis);
			helpButtons[i].setVisibility(helpVis);
			argRows[i].setVisibility(rowVis);

			updateArgVisibility(i);
		}

		// hide other rows
		if(startArg == -1)
		{
			// After the loop, i equals the argument count, so the remaining rows up to 10 are
			// hidden.
			for(; i < 10; i++)
				argRows[i].setVisibility(View.GONE);

			int code = action == null ? -1 : action.getCode();

			// Codes 300, 40 and 38, and every run mode, hide the shared button container.
			boolean buttonsRequired =
				(code != 300) && (code != 40) && (code != 38) &&
				(runMode == RunMode.None);

			super.setContainerVisibility(buttonsRequired ? View.VISIBLE : View.GONE);

			updateVisibility();
		}
	}

	private boolean isMapPositionArg(int argN)
	{
		// Only row 3 of code 64 holds a map position. The map action in spinner 2 then decides
		// whether it is a point, a zoom or a marker.
		return (action.getCode() == 64 && argN == 3);
	}

	final void initJsEditor()
	{
		if(action != null)
		{
			// Only code 664 needs the script helper prepared.
			switch(action.getCode())
			{
			case 664:
				JsHelper.prepare(this);
				break;
			default:
				break;
			}
		}
	}

	private boolean isMapMarkerArg(int argN)
	{
		return (isMapPositionArg(argN) && !isMapPointArg(argN) && !isZoomArg(argN));
	}

	private void refreshActionVars()
	{
		// Resolves app and scene names against the package manager and the store, with the
		// editor's scene as context. The result feeds hasArgWarning.
		if(action != null)
			action.resolveNames(getPackageManager(), getTaskStore(), sceneName, null);
	}

	private boolean isMapPointArg(int argN)
	{
		boolean isPoint = false;

		if(isMapPositionArg(argN))
		{
			// The point actions are MoveToPoint and MoveToPointAnimated. Any other map action
			// except SetZoom makes the row a marker.
			int mapAction = getSpinnerIndex(2);
			if(mapAction == MapAction.MoveToPoint.ordinal() ||
					mapAction == MapAction.MoveToPointAnimated.ordinal())
				isPoint = true;
		}

		return isPoint;
	}

	private UriFormat getUriFormat()
	{
		// The position of spinner 0 is read as a UriFormat ordinal, which only has meaning for
		// code 667.
		return UriFormat.values()[getSpinnerIndex(0)];
	}

	private boolean isZoomArg(int argN)
	{
		return (isMapPositionArg(argN) && getSpinnerIndex(2) == MapAction.SetZoom.ordinal());
	}

	final void runOrReturn()
	{
		// Run modes check the licence first. A limited licence refuses codes 139, 133 and 138, and
		// refuses code 159 when any task with the name in arg 0 is already active in the run
		// store. The error names the action.
		if(runMode != RunMode.None)
		{
			boolean canRun;
			if(LicenceCheck.isLimited(this))
			{
				int actionCode = action.getCode();
				if(actionCode != 139 && actionCode != 133 && actionCode != 138)
				{
					canRun = true;
					if(actionCode == 159)
					{
						String name = action.getStringArg(0).getValue();
						ProfileStore taskStore = ProfileStore.getRunStore(this);
						for(Iterator it = taskStore.getTaskIds(name).iterator(); it.hasNext(); )
						{
							if(taskStore.isTaskActive(((Integer)it.next()).intValue()))
							{
								canRun = false;
								break;
							}
						}
					}
				}
				else
					canRun = false;

				if(!canRun)
					Utils.showError(this, 2009, new Object[] {ActionRegistry.getActionName(actionCode)});
			}
			else
				canRun = true;

			if(canRun)
			{
				// The action runs alone, at the widget run priority, with the UI flag set for
				// RunMode.UI; the editor then finishes.
				ExecuteService.runActions(this, new TaskAction[] {action},
						TaskerAppWidgetConfigure.getRunPriority(this),
						runMode == RunMode.UI);
				finishEditing();
			}
		}
		else
		{
			// Edit mode returns the packed action under "actisss" and its position under
			// "actionindex", with RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("actisss", action.pack(0).toBundle());
			intent.putExtra("actionindex", actionIndex);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void showVariablePicker(int titleID)
	{
		// The picked variable is inserted at the cursor of whichever edit has focus.
		VariableSelectListener listener = new VariableSelectListener(this, titleID);
		super.showVariableDialog(titleID, false, action, listener);
	}

	private void saveUiToAction()
	{
		// Runs after validateUi has passed. It copies every row back into the action, reading what
		// the rows show rather than what the action held.
		int actionCode = action.getCode();

		if(labelCheckbox.isChecked())
			action.setLabel(Utils.getText(labelEdit));
		else
			action.setLabel(null);

		// A hidden continue-on-error row means the action stops on error.
		action.setStopOnError(continueOnErrorLayout.getVisibility() != View.VISIBLE ||
				!continueOnErrorCheckbox.isChecked());

		action.setConditions(getConditions());

		for(int argN = 0; argN < action.getArgCount(); argN++)
		{
			switch(action.getArgType(argN))
			{
			case 0:
			{
				// A variable integer row is stored through storeValue.
				if(argIsVariable[argN])
				{
					storeValue(action, argN);
					break;
				}

				// Integer.MAX_VALUE marks "nothing to set". It stays in place when the text was
				// stored as a variable name instead.
				int argIntVal = Integer.MAX_VALUE;

				if(actionCode == 820)
				{
					// Code 820 stores the spinner position as the same number, 0 to 3, matching
					// the bit mapping that refreshArgs reads.
					switch(getSpinnerIndex(argN))
					{
					case 1: argIntVal = 1; break;
					case 2: argIntVal = 2; break;
					case 3: argIntVal = 3; break;
					default: argIntVal = 0; break;
					}
				}
				else if(actionCode == 101 &&
						(argN == 6 || argN == 8 || argN == 7 || argN == 9))
				{
					// Camera rows hidden for lack of support store 0. Otherwise the selected label
					// maps back to its value, and an unknown label (-1) also stores 0.
					if(argRows[argN].getVisibility() == View.GONE)
						argIntVal = 0;
					else if(argN == 9)
						argIntVal = CameraProxy.getValue(res,
							(String)spinners[argN].getSelectedItem(), ActionRegistry.focusValues);
					else if(argN == 8)
						argIntVal = CameraProxy.getValue(res,
							(String)spinners[argN].getSelectedItem(), ActionRegistry.flashValues);
					else if(argN == 6)
						argIntVal = CameraProxy.getValue(res,
							(String)spinners[argN].getSelectedItem(), ActionRegistry.sceneValues);
					else if(argN == 7)
						argIntVal = CameraProxy.getValue(res,
							(String)spinners[argN].getSelectedItem(), ActionRegistry.whiteValues);

					if(argIntVal == -1)
						argIntVal = 0;
				}
				else if(ActionRegistry.getSpinnerLabels(getResources(), actionCode, argN, action) != null)
					argIntVal = getSpinnerIndex(argN);
				else if(ActionRegistry.isSeekerArg(actionCode, argN))
				{
					// The bar position plus the minimum gives the value: min 1 and progress 3
					// store 4.
					argIntVal = argSeekBars[argN].getProgress();
					int minVal = ActionRegistry.getMinValue(actionCode, argN);
					if(minVal > Integer.MIN_VALUE)
						argIntVal += minVal;
				}
				else
				{
					// Empty text stores 0. Text that is not a number is kept as a variable name,
					// and a number is stored as it is.
					String argText = Utils.getText(argEdits[argN]);

					if(argText.length() == 0)
						argIntVal = 0;
					else
					{
						Integer parsed = Utils.parseInt(argText);
						if(parsed == null)
							action.getIntArg(argN).setVariable(argText);
						else
							argIntVal = parsed;
					}
				}

				if(argIntVal != Integer.MAX_VALUE)
					action.setArg(argN, argIntVal);
				break;
			}

			case 1:
			{
				String argValue;
				// Code 999 saves the level label. Zoom rows save progress + 1 (progress 6 saves
				// "7") unless they are in variable mode. Code 51 row 3, code 547 row 1 and code
				// 598 rows 1 and 7 read the view's Editable directly instead of through
				// Utils.getText.
				if(actionCode == 999)
					argValue = (String)spinners[argN].getSelectedItem();
				else if(isZoomArg(argN))
				{
					if(!argIsVariable[argN])
						argValue = String.valueOf(argSeekBars[argN].getProgress() + 1);
					else
						argValue = Utils.getText(argEdits[argN]);
				}
				else if((actionCode == 51 && argN == 3) ||
						(actionCode == 547 && argN == 1) ||
						(actionCode == 598 && (argN == 1 || argN == 7)))
					argValue = argEdits[argN].getText().toString();
				else
					argValue = Utils.getText(argEdits[argN]);

				String argType = ActionRegistry.getArgKind(actionCode, argN);

				// Code 699 row 2 gets ".wav" appended unless Utils.getExtension already reports
				// "wav", so "alarm" becomes "alarm.wav". An empty "k" row gets a generated key.
				// File and directory paths are normalised, except code 116 row 2.
				if(actionCode == 699 && argN == 2)
				{
					if(!Utils.getExtension(argValue, false).equals("wav"))
						argValue = argValue + ".wav";
				}
				else if(argType.equals("k") && argValue.length() == 0)
					argValue = PrefStore.generateKey();
				else if((argType.equals("d") || argType.equals("f")) &&
						(actionCode != 116 || argN != 2))
					argValue = Utils.normalisePath(argValue, true);

				action.setArg(argN, argValue);
				break;
			}

			// App and bundle arguments are written directly into the action by their pickers, so
			// there is nothing to copy here.
			case 2:
			case 5:
				break;

			case 3:
				if(ActionRegistry.isValueSpinner(actionCode, argN))
				{
					// Value spinners save the selected position.
					action.setBoolArgIndex(argN, getSpinnerIndex(argN));
					break;
				}
				action.setArg(argN, argCheckBoxes[argN].isChecked());
				break;

			case 4:
				storeTextArg(action, argN);
				break;

			default:
				Logger.error("ActionEdit", "setActionFromUI: bad arg type");
				break;
			}
		}
	}

	private boolean validateUi()
	{
		// Returns false at the first problem, after showing it. The checks run in this order: list
		// and label, conditions, code-specific pairings, each row, scene elements, final code
		// checks, then the user-variable tip. The return value of each message call is used as the
		// verdict.
		boolean ok;

		try
		{
			// The row holding the data that codes 250 and 111 may not combine with a URL: 2 by
			// default, 1 for code 250.
			int dataArgIndex = 2;
			int actionCode = action.getCode();

			String actionNameText = Utils.getText(labelEdit);
			int actionNameTextLength = actionNameText.length();
			// Code 551 needs at least one list item. Code 300 needs a label no other action uses:
			// with initialLabel "A", keeping "A" passes even though "A" is listed, while changing
			// to another listed label fails.
			if(actionCode == 551)
			{
				if(listBuilder.getCount() == 0)
					return Utils.showError(this, 1893, new Object[0]);
			}
			else if(actionCode == 300)
			{
				if(actionNameTextLength == 0)
					return Utils.showError(this, 763, new Object[] {
						StringResources.getString(this, 291, new Object[0])});

				if(actionLabels != null && actionLabels.contains(actionNameText) &&
						(initialLabel == null || !initialLabel.equals(actionNameText)))
					return Utils.showError(this, 1600, new Object[] {actionNameText});
			}

			// With conditions, they must validate. Without conditions, codes 35 and 37 fail with
			// an error, and any other code passes this step. After that, code 406 refuses a
			// non-zero row 1 together with a checked row 2. Code 812 refuses a row 0 value below 7
			// with rows 1 and 2 at zero, unless any of those rows is a variable.
			if(hasConditions() ? !super.validateConditions(false, true) :
					actionCode != 35 && actionCode != 37 ? false :
					!Utils.showError(this, 1847, new Object[0]))
				ok = false;
			else if(actionCode == 406 && argSeekBars[1].getProgress() > 0 &&
					argCheckBoxes[2].isChecked())
				ok = Utils.showError(this, 1431, new Object[0]);
			else if(actionCode == 812 && argSeekBars[0].getProgress() < 7 &&
					argSeekBars[1].getProgress() == 0 &&
					argSeekBars[2].getProgress() == 0 &&
					!argIsVariable[0] && !argIsVariable[1] && !argIsVariable[2])
				ok = Utils.showError(this, 1740, new Object[0]);
			else
			{
				// Codes 35 and 30 need at least one of the first five bars to be non-zero or a
				// variable.
				if(actionCode == 35 || actionCode == 30)
				{
					boolean found = false;
					for(int i = 0; i < 5; i++)
					{
						if(argSeekBars[i].getProgress() != 0 || argIsVariable[i])
						{
							found = true;
							break;
						}
					}
					if(!found)
						return Utils.showError(this, 394, new Object[0]);
				}

				// exactly one of XML path and text must be given
				if(actionCode == 119)
				{
					String xmlPathVal = Utils.getText(argEdits[1]);
					String textVal = Utils.getText(argEdits[2]);
					boolean xml = !TextUtils.isEmpty(xmlPathVal);
					boolean text = !TextUtils.isEmpty(textVal);
					if(!(xml || text) || (xml && text))
						return Utils.showError(this, 736, new Object[0]);

					// Type 1 in spinner 0 cannot take an XML path. A row 3 value above 1 (progress
					// + 1) is refused for type 2 and together with an XML path. Example: progress
					// 0 means 1 and passes.
					int type = getSpinnerIndex(0);
					if(xml && type == 1)
						return Utils.showError(this, 750, new Object[0]);

					if(!argIsVariable[3] && (argSeekBars[3].getProgress() + 1 > 1))
					{
						if(type == 2)
							return Utils.showError(this, 1801, new Object[0]);
						if(xml)
							return Utils.showError(this, 929, new Object[0]);
					}
				}

				boolean userVarSet = false;
				for(int argN = 0; argN < action.getArgCount(); argN++)
				{
					// The row's label, with a trailing space, prefixes the error messages.
					String argLabel = Utils.getText(labels[argN]) + " ";
					EditText argEdit = argEdits[argN];
					String argTextViewText = Utils.getText(argEdit);

					switch(action.getArgType(argN))
					{
					case 0:
					{
						int argValue = Integer.MAX_VALUE;
						if(ActionRegistry.isSeekerArg(actionCode, argN))
						{
							if(!checkTextArg(argN, argLabel))
								return false;

							// In mode 0, code 135 takes a list position in row 1 that must be
							// below argLimit and may not equal the edited action's own position. A
							// nested editor has argLimit 1, so any position from 1 up fails.
							if(actionCode == 135 && getSpinnerIndex(0) == 0 && argN == 1)
							{
								int val = argSeekBars[argN].getProgress();
								if(val >= argLimit)
									return Utils.showError(this, 1332, new Object[] {argLabel});
								if(val == actionIndex)
									return Utils.showError(this, 475, new Object[] {argLabel});
							}
							else
							{
								argValue = argSeekBars[argN].getProgress();
								int minVal = ActionRegistry.getMinValue(actionCode, argN);
								if(minVal > Integer.MIN_VALUE)
									argValue += minVal;
							}
						}
						else
						{
							// Spinner integers need no check. Codes 888 and 890, and code 133 when
							// it uses the camera flag, skip the text check too.
							if(ActionRegistry.getSpinnerLabels(getResources(), actionCode, argN, action) != null)
								break;

							if(actionCode != 888 && actionCode != 890)
							{
								if(actionCode != 133 || !usesCameraFlag())
								{
									// Empty text counts as 0 for code 193 and is allowed for code
									// 188; for other codes it is an error. Non-empty text passes
									// as a valid variable name, or else must parse as a number.
									if(argEdit.length() == 0)
									{
										if(actionCode == 193)
											argValue = 0;
										else if(actionCode != 188)
											return Utils.showError(this, 320, new Object[] {argLabel});
									}
									else
									{
										String argText = Utils.getText(argEdit);
										if(!VariableStore.isValidName(argText))
										{
											Integer parsed = Utils.parseInt(argText);
											if(parsed == null)
												return Utils.showErrorText(this, argLabel + ":" +
														StringResources.getString(this, 1552, new Object[0]), new Object[0]);
											argValue = parsed;
										}
									}
								}
							}
							else
								argValue = Integer.MAX_VALUE;
						}

						// The range is inclusive. With min 0 and max 100, the value 150 fails with
						// "(0-100)" in the message.
						if(argValue != Integer.MAX_VALUE)
						{
							int maxVal = ActionRegistry.getMaxValue(actionCode, argN);
							int minVal = ActionRegistry.getMinValue(actionCode, argN);

							if(argValue >= minVal && argValue <= maxVal)
								break;
							return Utils.showErrorText(this,
								argLabel + ": " + StringResources.getString(this, 77, new Object[0]) + " (" +
								minVal + "-" + maxVal + ")", new Object[0]);
						}
						break;
					}

					case 1:
					{
						String argValue = Utils.getText(argEdit);
						if(actionCode != 999)
						{
							// Zoom rows in variable mode need a valid name. Map marker rows, code
							// 135 outside mode 1, and code 105 row 0 while row 1 is unchecked skip
							// the string checks.
							if(isZoomArg(argN))
							{
								if(argIsVariable[argN] && !VariableStore.isValidName(argTextViewText))
									return Utils.showError(this, 1047, new Object[] {argLabel});
							}
							else if(!isMapMarkerArg(argN) &&
									(actionCode != 135 || getSpinnerIndex(0) == 1) &&
									(actionCode != 105 || argN != 0 || argCheckBoxes[1].isChecked()))
							{
								// An empty value is an error only for required rows that are
								// shown.
								if(argEdit.length() == 0)
								{
									if(ActionRegistry.isArgRequired(actionCode, argN) &&
											argRows[argN].getVisibility() == View.VISIBLE)
										return Utils.showError(this, 170, new Object[] {argLabel});
								}
								else
								{
									// In mode 1, code 135 may not name the action's own label.
									if(actionCode == 135 && getSpinnerIndex(0) == 1 &&
											Utils.getText(labelEdit).equals(argValue))
										return Utils.showError(this, 475, new Object[] {argLabel});

									// A scene that exists is checked against what the row needs,
									// and the result has its own error display.
									if(ActionRegistry.isSceneArg(actionCode, argN) && getTaskStore().exists(argValue))
									{
										SceneValidationError error = ActionRegistry.validateSceneArg(getResources(),
												actionCode, argN, getTaskStore().getScene(argValue));
										if(error != null)
										{
											error.show(this);
											return false;
										}
									}
									else
									{
										String argType = ActionRegistry.getArgKind(actionCode, argN);
										// Ringtone rows take a valid variable name, "Silent", or
										// the name of a ringtone of the type in spinner 0.
										if(argType.equals("rtn"))
										{
											if(argValue.startsWith("%"))
											{
												if(!VariableStore.isValidName(argValue))
													return Utils.showError(this, 1047, new Object[] {argLabel});
											}
											else if(argValue.length() > 0)
											{
												int ringtoneIndex = getSpinnerIndex(0);
												if(!"Silent".equals(argValue) &&
														RingtoneHelper.findRingtone(this,
															ActionRegistry.getRingtoneType(ringtoneIndex), argValue) == null)
													return Utils.showError(this, 447, new Object[] {
														StringResources.getStringArray(this, 1)[ringtoneIndex], argValue});
											}
										}
										else if(argType.equals("pv"))
										{
											if(argValue.startsWith("%") && !VariableStore.isValidVariableRef(argValue))
												return Utils.showError(this, 1047, new Object[] {argLabel});
										}
										else if(argType.equals("latlong"))
										{
											// "latlong" rows take a variable name or parseable
											// coordinates, "c" rows take only digits, "cv" rows
											// take digits or text containing a variable, and "v"
											// rows take a number spec or a variable name.
											if(!VariableStore.isValidName(argValue) && LatLongUtil.parse(argValue) == null)
												return Utils.showError(this, 1119, new Object[] {argLabel, argValue});
										}
										else if(argType.equals("c"))
										{
											if(argValue.length() == 0 || !TextUtils.isDigitsOnly(argValue))
												return Utils.showError(this, 320, new Object[] {argLabel});
										}
										else if(argType.equals("cv"))
										{
											if(argValue.length() == 0 ||
													!TextUtils.isDigitsOnly(argValue) && !VariableStore.containsVariable(argValue))
												return Utils.showError(this, 320, new Object[] {argLabel});
										}
										else if(argType.equals("v"))
										{
											if(ActionRegistry.parseNumberSpec(argValue) == null &&
													!VariableStore.isValidName(argValue))
												return Utils.showErrorText(this, argLabel +
														StringResources.getString(this, 1489, new Object[0]), new Object[0]);
										}
										else if(argType.equals("jfu"))
										{
											if(!JsHelper.isValidFunction(argValue))
												return Utils.showError(this, 943, new Object[] {argLabel});
										}
										else if(argType.equals("col"))
										{
											if(argValue.startsWith("%"))
											{
												if(!VariableStore.isValidVariableRef(argValue))
													return Utils.showError(this, 889, new Object[] {argLabel});
											}
											else if(!ColorUtil.isValid(argValue))
												return Utils.showErrorText(this, StringResources.getString(this, 1441, new Object[0]),
														new Object[] {argLabel});
										}
										else if(argType.equals("sname"))
										{
											// Codes 47 and 46 may name a scene that does not exist
											// yet. Other codes need the editor's own scene, a
											// stored scene or a built-in one.
											if(argValue.startsWith("%"))
											{
												if(!VariableStore.isValidName(argValue))
													return Utils.showError(this, 1047, new Object[] {argLabel});
											}
											else if(actionCode != 47 && actionCode != 46 &&
													!((sceneName != null && sceneName.equals(argValue)) ||
													getTaskStore().exists(argValue) ||
													SceneNames.isBuiltIn(argValue)))
												return Utils.showError(this, 422, new Object[] {argValue});
										}
										else if(argType.equals("act"))
										{
											// An "act" row must name a known action that is not
											// restricted.
											int code = ActionRegistry.codeFromName(argValue);
											if(code == -1)
												return Utils.showError(this, 2044, new Object[0]);

											if(ActionRegistry.isRestricted(code))
												return Utils.showErrorText(this,
													StringResources.getString(this, 1774, new Object[0]).toLowerCase() + " " +
													argValue + " " + StringResources.getString(this, 857, new Object[0]),
													new Object[0]);
										}
										else if(actionCode != 415 && actionCode != 416 || argN != 1 ||
												argValue.startsWith("%"))
										{
											// Reached for every other kind, except that row 1 of
											// codes 415 and 416 without "%" must parse as an
											// integer instead. Code 877 row 8 needs row 7 filled.
											// Code 109 only warns about names that are neither
											// content URIs nor JPEG or PNG files.
											if(actionCode == 877 && argN == 8)
											{
												if(argValue.length() > 0 && Utils.getText(argEdits[7]).length() == 0)
													return Utils.showErrorText(this,
														argLabel + ": " + StringResources.getString(this, 202, new Object[0]),
														new Object[0]);
											}
											else if(actionCode == 109)
											{
												if(!argValue.startsWith("content://") &&
														!argValue.endsWith(".jpg") &&
														!argValue.endsWith(".png") &&
														!argValue.endsWith(".jpeg") &&
														!argValue.endsWith(".JPG") &&
														!argValue.endsWith(".PNG") &&
														!argValue.endsWith(".JPEG"))
													Utils.showWarning(this, 1809, new Object[0]);
											}
											else if(argType.equals("var") || argType.equals("uvar"))
											{
												// Code 549 needs a "%" name unless row 1 is checked.
												if(actionCode == 549)
												{
													if(!argCheckBoxes[1].isChecked() && !argValue.startsWith("%"))
														return Utils.showError(this, 1047, new Object[] {argValue});
												}
												else
												{
													// A built-in variable is refused as the target,
													// except for code 590, and for codes 596, 597 and
													// 598 in the row states listed.
													if(VariableStore.isBuiltIn(argValue) && actionCode != 590 &&
															(actionCode != 598 || argCheckBoxes[6].isChecked()) &&
															(actionCode != 596 || TextUtils.isEmpty(Utils.getText(argEdits[2]))) &&
															(actionCode != 597 || TextUtils.isEmpty(Utils.getText(argEdits[4]))))
														return Utils.showError(this, 1709, new Object[0]);

													// Names must be valid. A variable reference is
													// accepted only for codes that do not require a
													// plain variable, and never for code 592.
													if(!VariableStore.isValidName(argValue) &&
															(!VariableStore.isValidVariableRef(argValue) ||
															ActionRegistry.requiresPlainVar(actionCode) || actionCode == 592))
														return Utils.showError(this, 889, new Object[] {argValue});

													// Global variables are refused in UI run mode. In
													// "uvar" rows they trigger the tip at the end. Codes
													// of category 120 refuse them, except code 590.
													if(VariableStore.isGlobal(argValue))
													{
														if(runMode == RunMode.UI)
															return Utils.showError(this, 1426, new Object[] {argLabel});
														if(argType.equals("uvar"))
															userVarSet = true;
														else if(actionCode != 590 && ActionRegistry.getCategory(actionCode) == 120)
															return Utils.showError(this, 1426, new Object[] {argLabel});
													}
												}
											}
										}
										else if(Utils.parseInt(argValue) == null)
											return Utils.showErrorText(this, argLabel + ":" +
													StringResources.getString(this, 1552, new Object[0]), new Object[0]);
									}
								}
							}
						}

						// Code 101 row 1 drops a ".jpg" ending with a message, so "photo.jpg"
						// becomes "photo". The edit itself is changed, so saveUiToAction stores
						// the short name.
						if(actionCode == 101 && argN == 1)
						{
							String fixedFileName = Utils.getText(argEdit);
							if(fixedFileName.endsWith(".jpg"))
							{
								Utils.showMessageText(this, argLabel +
										StringResources.getString(this, 1976, new Object[0]), new Object[0]);
								argEdit.setText(fixedFileName.substring(0, fixedFileName.length() - 4));
							}
						}
						break;
					}

					case 2:
						// A shown app row must be set, except code 443 row 2.
						if(!action.getAppArg(argN).isSet() && argRows[argN].getVisibility() == View.VISIBLE &&
								(action.getCode() != 443 || argN != 2))
							return Utils.showErrorText(this, argLabel + StringResources.getString(this, 1214, new Object[0]),
									new Object[0]);
						break;

					case 3:
						// Code 47 refuses a checked row 5 with the Overlay type, showing a message
						// rather than an error.
						if(actionCode == 47 && argN == 5 && argCheckBoxes[argN].isChecked() &&
								getSpinnerIndex(1) == OverlayType.Overlay.ordinal())
						{
							Utils.showMessage(this, 1975, 1273, 1);
							return false;
						}
						break;

					case 4:
						break;

					case 5:
						if(!action.getBundleArg(argN).isValid())
							return Utils.showError(this, 877, new Object[0]);
						break;

					case 6:
						break;

					default:
						Logger.error("ActionEdit", "validateUIValues: code: " +
							action.getCode() + ": arg " + argN + ": bad arg type: " + action.getArgType(argN));
						break;
					}
				}

				// Element rows hold the project in row 0 and the element in row 1. A value that
				// holds variables has only its reference syntax checked.
				if(ActionRegistry.hasSceneElementArgs(actionCode))
				{
					String projName = Utils.getText(argEdits[0]);
					String elName = Utils.getText(argEdits[1]);

					if(VariableStore.containsVariable(projName))
					{
						if(VariableStore.isPlainVariable(projName) && !VariableStore.isValidVariableRef(projName))
							return Utils.showError(this, 264, new Object[] {
								StringResources.getString(this, 1735, new Object[0])});
					}
					else if(VariableStore.containsVariable(elName))
					{
						if(VariableStore.isPlainVariable(elName) && !VariableStore.isValidVariableRef(elName))
							return Utils.showError(this, 264, new Object[] {
								StringResources.getString(this, 1891, new Object[0])});
					}
					else
					{
						ProfileStore projectStore = getTaskStore();
						boolean internal =
							(dataSourceNames != null && dataSourceNames.contains(projName)) ||
							projectStore.hasActionNaming(69, 0, projName);

						// Code 65 accepts a name that matches any element as a pattern, and code
						// 69 skips the check. The other codes need an element whose type supports
						// the action. Names from data sources, or found by hasActionNaming, count as
						// internal and may be absent.
						if(actionCode == 65)
						{
							if(!internal)
							{
								boolean matchedWildcard = false;
								for(Iterator it = getElementNames(projName).iterator(); it.hasNext(); )
								{
									if(PatternMatcher.matches(elName, (String)it.next()))
									{
										matchedWildcard = true;
										break;
									}
								}
								if(!matchedWildcard)
									return Utils.showError(this, 472, new Object[] {projName, elName});
							}
						}
						else if(actionCode != 69)
						{
							// A found element must have a type whose action codes include this
							// code; otherwise the type's name is reported.
							ElementType argType = lookupElementType(projName, elName);

							if(argType == null)
							{
								if(!internal)
									return Utils.showError(this, 472, new Object[] {projName, elName});
							}
							else if(Utils.indexOf(actionCode, ElementData.getActionCodes(argType)) == -1)
								return Utils.showError(this, 214, new Object[] {
									ElementData.getTypeName(res, argType)});
						}
					}
				}

				// Code 47 checks that a full-window scene is compatible. Codes 250 and 111 on SDK
				// 19 or later go to the last branch, and all other codes run their checks in the
				// middle branch.
				if(actionCode == 47)
				{
					String name = Utils.getText(argEdits[0]);
					if(Scene.isFullWindow(OverlayType.values()[getSpinnerIndex(1)]))
					{
						ProfileStore taskRef = getTaskStore();
						if(taskRef.exists(name) && !taskRef.isSceneCompatible(name))
							return Utils.showError(this, 337, new Object[0]);
					}
				}
				else if(actionCode != 250 && actionCode != 111 || Utils.getSdkVersion() < 19)
				{
					if(actionCode == 915)
					{
						// Code 915: the governor must be a valid variable or valid for the CPU in
						// spinner 0, and both frequencies must pass validateFrequencyArg. When
						// both are numbers, min may not exceed max: min 300000 with max 200000
						// fails, while equal values pass.
						int cpu = getSpinnerIndex(0);

						String governor = Utils.getText(argEdits[1]);
						String minText = Utils.getText(argEdits[2]);
						String maxText = Utils.getText(argEdits[3]);
						Integer min = Utils.parseInt(minText);
						Integer max = Utils.parseInt(maxText);

						if(governor.startsWith("%"))
						{
							if(!VariableStore.isValidName(governor))
								return Utils.showError(this, 1047, new Object[] {governor});
						}
						else if(!RangeCheck.isValidGovernor(cpu, governor, true))
							return Utils.showError(this, 767, new Object[] {
								StringResources.getString(this, 1094, new Object[0]), governor});

						if(!validateFrequencyArg(cpu, minText, min))
							return false;
						if(!validateFrequencyArg(cpu, maxText, max))
							return false;

						if(min != null && max != null && min.intValue() > max.intValue())
							return Utils.showError(this, 614, new Object[0]);
					}
					else if(actionCode == 545)
					{
						// Code 545 needs min strictly below max when both are numbers, so 5 and 5
						// fail.
						Integer min = Utils.parseInt(Utils.getText(argEdits[1]));
						Integer max = Utils.parseInt(Utils.getText(argEdits[2]));

						if(min != null && max != null && min.intValue() >= max.intValue())
							return Utils.showError(this, 614, new Object[0]);
					}
					else if(actionCode == 420)
					{
						// For code 420, text in row 0 that spans several lines needs row 3 filled.
						if(Utils.getText(argEdits[0]).contains("\n") &&
								Utils.getText(argEdits[3]).length() == 0)
							return Utils.showError(this, 763, new Object[] {
								StringResources.getString(this, 1814, new Object[0])});
					}
					else if(actionCode == 567)
					{
						// Code 567 takes one or two parts split at a literal "/", each a number or
						// a valid variable name, with no slash at either end. "3/4" passes, "/3"
						// and "1/2/3" fail, and empty text is not checked.
						String current = Utils.getText(argEdits[0]);
						if(current.length() > 0)
						{
							String[] components = current.split(Pattern.quote("/"));
							if(current.endsWith("/") || current.startsWith("/") ||
									components.length <= 0 || components.length > 2)
								return Utils.showErrorText(this, StringResources.getString(this, 1025, new Object[0]) + ": " +
										current, new Object[0]);

							for(int i = 0; i < components.length; i++)
							{
								String component = components[i].trim();
								if(TextUtils.isEmpty(component) ||
										Utils.parseInt(component) == null && !VariableStore.isValidName(component))
									return Utils.showErrorText(this, StringResources.getString(this, 1025, new Object[0]) + ": " +
											component, new Object[0]);
							}
						}
					}
					else if(actionCode == 135 && getSpinnerIndex(0) == 1)
					{
						// This only warns; the action still passes.
						String listName = Utils.getText(argEdits[2]);
						if(actionLabels == null || !actionLabels.contains(listName))
							Utils.showWarning(this, 404, new Object[] {listName});
					}
				}
				else
				{
					// For codes 250 and 111, a URL in row 0 may not be combined with data in the
					// data row, nor for code 111 with search terms in row 3.
					String searchTerms = null;
					if(actionCode == 250)
						dataArgIndex = 1;
					else
						searchTerms = Utils.getText(argEdits[3]);

					String urlText = Utils.getText(argEdits[0]);
					boolean dataSet = Utils.getText(argEdits[dataArgIndex]).length() > 0 ||
							!TextUtils.isEmpty(searchTerms);

					if(urlText.length() > 0 && dataSet)
						return Utils.showError(this, 236, new Object[] {
							StringResources.getString(this, 502, new Object[0]),
							StringResources.getString(this, 1835, new Object[0])});
				}

				// Passes unless a global user variable was set; in that case the verdict is the
				// negation of what showTip returns.
				ok = !userVarSet || !AppUtil.showTip(this, 1, 453, 1);
			}
		}
		catch(NullPointerException e)
		{
			ok = Utils.showErrorText(this, "data validation error, please contact the developer to fix", new Object[0]);
		}
		return ok;
	}

	final boolean confirmAndRun()
	{
		// Returns true only when runOrReturn was called here. False means validation failed or a
		// prompt or settings screen opened; those continue through request 61, the storage request
		// or a dialog button, each of which ends in runOrReturn. onKeyDown relies on this return
		// value.
		int secondFileArg = -1;
		if(validateUi())
		{
			saveUiToAction();

			// The gates are tried in order, and only the first that applies is shown: device admin
			// for code 16, accessibility, overlay permission, write settings, VPN consent for code
			// 173, storage access for file paths, and location for code 312.
			if(action != null && action.getCode() == 16 && !MyDeviceAdminReceiver.isActive(this))
			{
				AlertDialogBuilder.create(this,
					new DeviceAdminConfirmListener(this), 1278,
					StringResources.getString(this, 41, new Object[0]),
					R.string.button_label_ok,
					R.string.button_label_no,
					-1, 0).show(this);
			}
			else if(action != null && ActionRegistry.needsAccessibility(action) && !MyAccessibilityService.isRunning())
			{
				AlertDialogBuilder.create(this,
					new AccessibilityConfirmListener(this), 1817,
					StringResources.getString(this, 981, new Object[0]),
					R.string.button_label_ok,
					R.string.button_label_no, -1, 0).show(this);
			}
			else if(action != null &&
					action.getPermissions(this, null).containsKey("android.permission.SYSTEM_ALERT_WINDOW") &&
					DeviceUtil.needsOverlayPermission() &&
					!DeviceUtil.hasOverlayPermission(this))
			{
				startActivitySafely(DeviceUtil.getOverlayPermissionIntent(this), 61);
			}
			else if(action != null &&
					action.getPermissions(this, null).containsKey("android.permission.WRITE_SETTINGS") &&
					DeviceUtil.needsWriteSettings() &&
					!DeviceUtil.canWriteSettings(this))
			{
				startActivitySafely(DeviceUtil.getWriteSettingsIntent(this), 61);
			}
			else if(action != null && action.getCode() == 173)
			{
				// VpnService.prepare returns null once consent has been given, so the action goes
				// on at once. Otherwise the consent screen's result arrives as request 61.
				Intent intent = VpnService.prepare(this);
				if(intent == null)
				{
					runOrReturn();
					return true;
				}
				Logger.log("ActionEdit", "request VPN access");
				startActivitySafely(intent, 61);
			}
			else
			{
				// Category 50 actions have their path rows checked for storage access, except code
				// 667 in TableURIFormatted mode.
				if(action != null && ActionRegistry.getCategory(action.getCode()) == 50 &&
						(action.getCode() != 667 || getUriFormat() != UriFormat.TableURIFormatted))
				{
					int firstFileArg;
					// Path rows by code: row 0 by default, row 1 for codes 342, 667 and 775, and
					// both rows 0 and 1 for codes 400, 404 and 405. -1 means there is no second
					// row.
					switch(action.getCode())
					{
					case 342:
						firstFileArg = 1;
						break;
					case 400:
						secondFileArg = 1;
						firstFileArg = 0;
						break;
					case 404:
						secondFileArg = 1;
						firstFileArg = 0;
						break;
					case 405:
						secondFileArg = 1;
						firstFileArg = 0;
						break;
					case 667:
						firstFileArg = 1;
						break;
					case 775:
						firstFileArg = 1;
						break;
					default:
						firstFileArg = 0;
						break;
					}

					int[] indexes = {firstFileArg, secondFileArg};
					boolean needsAccess = false;
					for(int p : indexes)
					{
						if(p >= 0)
						{
							String filename = action.getStringArg(p).getValue();
							// Only absolute paths without variables are checked. "/sdcard/a.txt"
							// may need access, while "%FILE" and "a.txt" never trigger the
							// request.
							if(filename.startsWith(File.separator) && !VariableStore.containsVariable(filename) &&
									StorageAccess.needsAccess(this, new File(filename), false, true, true))
							{
								needsAccess = true;
								break;
							}
						}
					}

					if(needsAccess)
					{
						// The listener opens the grant screen. Its result runs
						// StorageAccess.handleResult and then runOrReturn.
						StorageAccess.requestAccess(this, new FileAccessListener(this));
						return false;
					}
					runOrReturn();
					return true;
				}

				// Code 312 with location off asks first; answering "No" still runs the action.
				if(action == null || action.getCode() != 312 || HardwareCheck.isLocationEnabled(this))
				{
					runOrReturn();
					return true;
				}

				AlertDialogBuilder.create(this, new LocationConfirmListener(this), 851,
					StringResources.getString(this, 1061, new Object[0]),
					R.string.button_label_ok, R.string.button_label_no, -1, 0).show(this);
			}
		}
		return false;
	}

	private void openSceneElementEditor()
	{
		// Code 69 edits a scene element whose serialized form is in row 3 and whose type is in
		// spinner 1.
		if(action.getCode() == 69)
		{
			String elementRawData = Utils.getText(argEdits[3]);

			ElementData el = null;
			int typeCode = getSpinnerIndex(1);
			ElementType typeObj = ElementData.getTypes()[typeCode];
			if(elementRawData.length() > 0)
			{
				try
				{
					// A parse failure shows the exception and then a second error, and the element
					// editor is not opened.
					el = ElementData.fromData(new BundleReader(elementRawData));
				}
				catch(Exception e)
				{
					Utils.showErrorText(this, "oops: " + e.toString(), new Object[0]);
				}

				if(el == null)
					Utils.showErrorText(this, "oops", new Object[0]);
				else if(el.getType() != typeObj)
				{
					// sync the type spinner with the element data
					ElementType[] types = ElementData.getTypes();
					// A parsed element of another type moves spinner 1 to its type; the empty loop
					// leaves i at that type's position.
					int i;
					for(i = 0; i < types.length && types[i] != el.getType(); i++)
					{
					}
					spinners[1].setSelection(i, false);
				}
			}
			else
				el = ElementData.create(this, typeObj);

			// Empty text starts a new element of the spinner's type. The element editor gets a
			// blank scene and flags 264, and answers with request 60, whose handler writes the
			// element's text back into row 3.
			if(el != null)
			{
				Scene scene = new Scene();
				startActivityForResult(
					new Intent(this, SceneEditElement.class)
						.putExtra("el", el.pack(0).toBundle())
						.putExtra("sc", scene.pack(0).toBundle())
						.putExtra("flags", 264), 60);
			}
		}
	}

	final void updateVariableFlags()
	{
		// Only integer rows can be marked as variables here. For a new action this must run before
		// refreshArgs, which reads these flags.
		for(int i = 0; i < action.getArgCount(); i++)
			argIsVariable[i] = action.getArgType(i) == 0 && action.getIntArg(i).isVariable();
	}

	private String getSecondArgText()
	{
		return Utils.getText(argEdits[1]);
	}

	final void finishEditing()
	{
		// Asks the execute service to stop before finishing; used when leaving run mode.
		ExecuteService.requestStop(this);
		finish();
	}

	private List getSceneNames()
	{
		// The editor's own scene is added when the store lacks it, and the list is sorted again so
		// the scene lands in order.
		List names = getTaskStore().getSceneNames(-2, SortOrder.Alpha, true);

		if(sceneName != null && !names.contains(sceneName))
		{
			names.add(0, sceneName);
			Utils.sortNames(names);
		}

		return names;
	}

	final boolean hasTtsEngines()
	{
		if(ttsEngines == null)
			ttsEngines =
				getPackageManager().queryIntentActivities(new Intent(
					"android.speech.tts.engine.CHECK_TTS_DATA"), 0);

		// The engine query runs once and is cached in the static list. No engines gives a warning
		// and false.
		boolean found = !Utils.isEmpty(ttsEngines);
		if(!found)
			Utils.showWarning(this, 1318, new Object[0]);

		return found;
	}

	final void refreshDependentArg()
	{
		// Redraws only the row registered as linked to this code, if there is one.
		if(action != null)
		{
			int actionCode = action.getCode();
			if(ActionRegistry.hasLinkedArg(actionCode))
				refreshArgs(ActionRegistry.getLinkedArg(actionCode));
		}
	}

	private void updateListBuilderVisibility()
	{
		int layoutVis = View.VISIBLE;

		if(usesListBuilder())
		{
			// The list gets its height through Utils.setListHeight and is hidden when it has no
			// items. The surrounding layout is hidden only for actions without a list.
			Utils.setListHeight(listBuilder, Utils.dpToPx(55));
			listBuilder.setVisibility(listBuilder.getCount() > 0 ? View.VISIBLE : View.GONE);
		}
		else
			layoutVis = View.GONE;

		listBuilderLayout.setVisibility(layoutVis);
	}

	/**
	 * Exe mode edits against the run store, and every other mode against the edit store. All scene
	 * and task lookups in the editor go through this method.
	 */
	@Override
	public final ProfileStore getTaskStore()
	{
		return runMode == RunMode.Exe ? ProfileStore.getRunStore(this) :
			ProfileStore.getEditStore(this);
	}

	/**
	 * A drop on the bin removes the dragged item. Any other drop moves it to the given position,
	 * and -1 (no position) changes nothing.
	 */
	@Override
	public final void onItemDropped(DragSource source, int position)
	{
		if(source == DragSource.DropBin)
		{
			action.getActionList().remove(listHelper.getDragIndex());
			refreshListBuilder();
		}
		else if(position != -1)
		{
			action.getActionList().move(listHelper.getDragIndex(), position);
			refreshListBuilder();
		}
	}

	/**
	 * Edits 3 and 6 are watched, because code 60's rows 4, 5 and 7 depend on their text.
	 */
	@Override
	public void afterTextChanged(Editable editText)
	{
		if(action != null && action.getCode() == 60)
		{
			refreshArgs(4);
			refreshArgs(5);
			refreshArgs(7);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence chars, int p2, int p3, int p4) {}

	/**
	 * Dispatches on the request code. launchingActivity is cleared at the end unless a follow-up
	 * launch made here needs it kept, so onPause can again end a run-mode editor.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		boolean expectMoreResults = false;

		// Request 61 comes from permission and consent screens, and resumes runOrReturn whatever
		// the result; runOrReturn does not check the permission again.
		if(requestCode == 61)
			runOrReturn();
		else if(requestCode == StorageAccess.REQUEST)
		{
			StorageAccess.handleResult(this, resultCode, intent);
			runOrReturn();
		}
		else if(requestCode == 60)
		{
			// Request 60 is the element editor; its element is written back into row 3 as text.
			if(resultCode == RESULT_OK && intent.hasExtra("el"))
			{
				Bundle bundle = intent.getBundleExtra("el");
				if(bundle == null)
					Logger.warn("ActionEdit", "no result bundle");
				else
				{
					ElementData element = ElementData.fromData(new BundleReader(bundle));
					Utils.setText(argEdits[3], element.pack(0).toText(0));
				}
			}
		}
		else if(requestCode == 6)
		{
			// app select
			if(resultCode == RESULT_OK)
			{
				// Request 6 is the app selector. For an app row, code 173 takes every selected app
				// and other codes only the first. Code 344 row 1 takes the package name as text,
				// and any other row type takes the app as an image.
				AppSelection src = new AppSelection(
					new BundleReader(intent.getBundleExtra("ssc")));

				if(action.getArgType(argIndex) == 2)
				{
					if(action.getCode() == 173)
					{
						AppSelection target = action.getAppArg(argIndex);
						target.clear();
						for(int i = 0; i < src.getCount(); i++)
							target.add(src.getPackage(i), src.getClassName(i), src.getLabel(i));
					}
					else
						action.setAppArg(argIndex, src.getFirstPackage(), src.getFirstClassName(),
							src.getFirstLabel());

					// The row is redrawn once, either by refreshArgState when its warning flipped
					// or here otherwise.
					if(!refreshArgState(argIndex))
						refreshArgs(argIndex);

					if(action.getCode() == 18)
						AppUtil.showTip(this, 1, 1923, 1);
				}
				else if(action.getCode() == 344 && argIndex == 1)
					Utils.setText(argEdits[argIndex], src.getFirstPackage());
				else
				{
					action.getImageArg(argIndex).setApp(src.getFirstPackage(), src.getFirstClassName());
					drawIconArg(action, argIndex);
				}
			}
		}
		else if(requestCode == 7)
		{
			// file select
			if(resultCode == RESULT_OK)
				setPathArg(intent.getExtras().getString("path"),
					ActionRegistry.getArgKind(action.getCode(), argIndex),
					action.getCode() == 420 && argIndex == 0);
		}
		else if(requestCode == 59)
			AppUtil.showHint(this, 1558);
		else if(requestCode == 56)
		{
			if(resultCode == RESULT_OK)
				Utils.showMessage(this, 1975, 1530, 1);
		}
		else if(requestCode == 5)
		{
			if(resultCode == RESULT_OK)
			{
				Bundle bundle = intent.getBundleExtra("actisss");
				if(bundle == null)
					Logger.error("ActionEdit", "oar: null action bundle");
				else
				{
					// Request 5 is a nested editor. The returned sub-action replaces list entry
					// argIndex, and names are then resolved again.
					TaskAction subAction = new TaskAction(new BundleReader(bundle));

					boolean forError = !usesListBuilder() || !ActionRegistry.isListBuilderAction(action.getCode());
					action.getActionList().setAction(getTaskStore(), getPackageManager(), argIndex,
						subAction, forError);

					refreshActionVars();
				}
			}
		}
		else if(requestCode == 3)
		{
			if(resultCode == RESULT_OK)
			{
				// Request 3 is the crop, whose output file becomes the image argument.
				action.getImageArg(argIndex).setFile(cropOutput.getPath());
				refreshArgs(argIndex);
			}
		}
		else if(requestCode == 55)
		{
			// zoom image select
			if(resultCode == RESULT_OK)
			{
				String dataString = intent.getDataString();
				argEdits[argIndex].setText(dataString == null ? "" : dataString);
			}
		}
		else if(requestCode != 58 && requestCode != 4)
		{
			if(requestCode == 53)
			{
				// from gallery
				if(resultCode == RESULT_OK)
				{
					String imagePath = null;

					if(intent == null)
						Logger.warn("ActionEdit", "imageSelectResult: no data intent");
					else
						imagePath = Utils.queryColumn(getContentResolver(), intent.getData(), "_data");

					if(imagePath == null)
						Utils.showError(this, 2067, new Object[0]);
					else
					{
						String fileName = Utils.shortenPath(imagePath);
						argEdits[argIndex].setText(fileName);
						action.setArg(argIndex, fileName);
						refreshDependentArg();
					}
				}
			}
			else if(ContactPicker.isContactRequest(requestCode))
			{
				int code = action.getCode();
				// Contact mode is 2 for codes 95 and 99, 1 for codes 41, 250 and 111, and 0
				// otherwise. If handling fails, a warning is shown.
				int mode = code != 95 && code != 99 ?
						(code != 41 && code != 41 && code != 250 && code != 111 ? 0 : 1) : 2;
				if(!ContactPicker.handleResult(requestCode, resultCode, intent, getContentResolver(),
						argEdits[argIndex], mode, true))
					Utils.showWarning(this, 1175, new Object[0]);
			}
			else if(requestCode == 52)
			{
				// ringtone
				if(resultCode == RESULT_OK)
				{
					String title = RingtoneHelper.getTitle(this,
						ActionRegistry.getRingtoneType(getSpinnerIndex(0)),
						(Uri)intent.getExtras().get("android.intent.extra.ringtone.PICKED_URI"), true);
					argEdits[argIndex].setText(title == null ? "" : title);
				}
			}
			else if(requestCode == 51)
			{
				// Request 51 is the plugin editor, whose bundle always goes to arg 0.
				argIndex = 0;

				// plug-in edit activity
				if(resultCode == RESULT_OK)
				{
					Bundle extras = CodeNames.getResultBundle(intent);
					if(extras != null)
					{
						if(CodeNames.isValidBundle(extras))
						{
							if(extras.containsKey("net.ixletro.android.tasker.extras.REQUESTED_TIMEOUT"))
							{
								ArgItem timeoutArg = action.getIntArg(3);

								// A requested timeout comes in milliseconds and fills arg 3 in
								// seconds, clamped to that arg's range. This happens only when arg
								// 3 is not a variable and is unset or 0. Example: 45000 ms gives
								// 45 s, or 30 if the maximum is 30. The key is removed before the
								// bundle is stored, and a bundle without the key sets arg 3 to 0.
								if(!argIsVariable[3] && (!timeoutArg.isSet() || timeoutArg.getValue() == 0))
								{
									int minVal = ActionRegistry.getMinValue(action.getCode(), 3);
									int maxVal = ActionRegistry.getMaxValue(action.getCode(), 3);
									int requestedTimeout = (Integer)BundleCompat.getTyped(extras,
										"net.ixletro.android.tasker.extras.REQUESTED_TIMEOUT", Integer.class,
										"getRequestedTimeout");
									int requestedTimeoutS = requestedTimeout / 1000;
									if(requestedTimeoutS < minVal)
										requestedTimeoutS = minVal;
									else if(requestedTimeoutS > maxVal)
										requestedTimeoutS = maxVal;
									Logger.log("ActionEdit", "timeout req " + requestedTimeout + "ms min: " + minVal +
										"s max " + maxVal + "s used: " + requestedTimeoutS + "s");
									action.setArg(3, requestedTimeoutS);
								}
								extras.remove("net.ixletro.android.tasker.extras.REQUESTED_TIMEOUT");
							}
							else
								action.setArg(3, 0);

							// After the bundle is stored, the plugin info is applied and all rows
							// are redrawn.
							action.setBundleArg(0, extras);
							CodeNames.applyPluginInfo(action, action.getCode(), CodeType.Action);
							refreshArgs(-1);
						}
						else
							Utils.showError(this, 1315, new Object[0]);
					}
				}
				else if(resultCode == RESULT_CANCELED)
					Logger.log("ActionEdit", "Cancelled");
				else
					Logger.log("ActionEdit", "R: " + resultCode);
			}
			else if(requestCode == 50)
			{
				// TTS voice data check
				if(resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS &&
						(ttsEngineName == null || !ttsEngineName.equals("com.svox.classic") || resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL))
				{
					// Request 50 is the voice-data check. A pass, or a fail from one specific
					// engine package, goes on to read the voices. Missing data starts the data
					// install, and any other result is shown as an error.
					if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA)
					{
						Utils.showMessage(this, 760, new Object[0]);
						startActivitySafely(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"), 57);
						// Keeps launchingActivity true only if the install screen actually
						// started.
						expectMoreResults = launchingActivity;
					}
					else
						Utils.showErrorText(this, StringResources.getString(this, 675, new Object[0]) + ": " + resultCode,
								new Object[0]);
				}
				else if(intent == null)
					Utils.showError(this, 2045, new Object[0]);
				else if(intent.getExtras() == null)
					Utils.showError(this, 1484, new Object[0]);
				else
				{
					// Voices come from the available-voices extra, or else from the data file
					// names without duplicates. Finding none at all gives an error.
					if(intent.hasExtra("availableVoices"))
					{
						Logger.log("ActionEdit", "try get voices from EXTRA_AVAILABLE_VOICES");
						ttsVoices = intent.getStringArrayListExtra("availableVoices");
					}

					if(Utils.isEmpty(ttsVoices))
					{
						Logger.log("ActionEdit", "no voices so far...");
						if(intent.hasExtra("dataFilesInfo"))
						{
							Logger.log("ActionEdit", "try get voices from EXTRA_VOICE_DATA_FILES_INFO");
							String[] files = intent.getStringArrayExtra("dataFilesInfo");
							if(!Utils.isEmpty(files))
							{
								Logger.log("ActionEdit", "array empty");
								ttsVoices = new ArrayList<>();
								for(String voiceFile : files)
								{
									Logger.log("ActionEdit", "found file: " + voiceFile);

									if(!ttsVoices.contains(voiceFile))
										ttsVoices.add(voiceFile);
								}
							}
						}
					}

					if(Utils.isEmpty(ttsVoices))
						Utils.showError(this, 100, new Object[0]);
					else
					{
						// Row 1 is redrawn and made the target before the voice dialog opens.
						refreshArgs(1);
						argIndex = 1;
						ChoiceDialogBuilder.create(this, new TtsVoiceSelectListener(this), 152)
							.setItems(ttsVoices).show(this);
					}
				}
			}
		}
		else if(resultCode == RESULT_OK)
		{
			// icon selected
			if(action == null)
				Logger.error("ActionEdit", "oar: icon select: no action");
			else if(argIndex == -1)
				Logger.error("ActionEdit", "oar: icon select: no editingArgNo");
			else
			{
				// Requests 58 and 4 are the icon selector. Request 58 sets or clears the image arg
				// of argIndex and redraws that row; request 4 sets the icon of list item argIndex.
				ArgImage argImage = ImageSelect.getResult(intent);
				if(requestCode == 58)
				{
					if(argImage == null)
						action.getImageArg(argIndex).clear();
					else
						action.setImageArg(argIndex, argImage);
					refreshArgs(argIndex);
				}
				else
				{
					action.getActionList().setIcon(getPackageManager(), argIndex, argImage);
					if(ActionRegistry.isListBuilderAction(action.getCode()) && Utils.shouldShowTips())
						AppUtil.showTip(this, 1, 1246, 1);
				}
			}
		}

		// onPause checks this flag.
		launchingActivity = expectMoreResults;
	}

	@Override
	public void onClick(View v)
	{
		// handleClick in the superclass runs first. When it returns true, only the shared variable
		// and Java-object buttons are checked here; otherwise the view is matched against the
		// buttons of each of the ten rows.
		if(super.handleClick(v, action))
		{
			if(varButton.equals(v))
				showVariablePicker(1642);
			else if(javaObjectButton.equals(v))
				showFunctionPicker(1032, -1, false);
		}
		else
		{
			for(int i = 0; i < 10; i++)
			{
				if(v == helpButtons[i])
				{
					argIndex = i;

					// Help for code 664: row 1 opens the class's page, row 2 the method's page,
					// and an empty class the general page. A lookup failure, or a method starting
					// with "assign" or "new", shows a message instead.
					if(action.getCode() == 664)
					{
						boolean forClassFunction = (i == 2);
						if(forClassFunction || i == 1)
						{
							String className = Utils.getText(argEdits[1]);

							String helpName;
							if(className.isEmpty())
								helpName = JsHelper.getHelpPath(null);
							else
							{
								String classHelpPath = JsHelper.lookup(this, className,
									LookupScope.Both, null, null, null, jsOptions, "lookupHelp").name;

								if(classHelpPath == null)
								{
									Utils.showMessage(this, 1004, new Object[0]);
									helpName = null;
								}
								else if(forClassFunction)
								{
									String methodName = Utils.getText(argEdits[i]);
									if(!methodName.startsWith("assign") && !methodName.startsWith("new"))
										helpName = JsHelper.getMethodHelpPath(classHelpPath, methodName);
									else
									{
										Utils.showMessage(this, 1004, new Object[0]);
										helpName = null;
									}
								}
								else
									helpName = JsHelper.getHelpPath(classHelpPath);
							}

							if(helpName != null)
								startActivitySafely(JsHelper.getHelpIntent(helpName), 57);
						}
					}
				}
				else if(v == argTestButtons[i])
				{
					argIndex = i;

					// Test buttons: code 156 validates, saves and runs the action at once in UI
					// mode while the editor stays open. Codes 664, 665, 877 and 39 open the
					// function picker, and code 664 includes class functions outside row 0.
					if(action.getCode() == 156)
					{
						if(validateUi())
						{
							saveUiToAction();
							ExecuteService.runActions(this, new TaskAction[] {action},
								TaskerAppWidgetConfigure.getRunPriority(this), true);
						}
					}
					else if(action.getCode() == 664)
						showFunctionPicker(1032, i, i != 0);
					else if(action.getCode() == 665)
						showFunctionPicker(1032, i, false);
					else if(action.getCode() == 877 && (i == 4 || i == 5 || i == 6))
						showFunctionPicker(1032, i, false);
					else if(action.getCode() == 39 && i == 1)
						showFunctionPicker(1032, i, false);
					else if(action.getCode() == 129)
					{
						// Code 129 runs the script in the tested row with the bindings from row 1.
						// Only one run is allowed at a time, and the row 0 test button is hidden
						// while it runs.
						String code = Utils.getText(argEdits[argIndex]);
						String varBindings = Utils.getText(argEdits[1]);
						boolean varReplace = argCheckBoxes[2].isChecked();

						if(jsi != null)
							Logger.warn("ActionEdit", "jsi not null");
						else if(code.length() > 0)
						{
							JsTestCallback callback = new JsTestCallback(this, argIndex);

							jsi = JsInterpreter.runPureScript(this, 50000, null, 100,
									varReplace, code, varBindings, new Bundle(), callback);

							if(jsi != null)
								argTestButtons[0].setVisibility(View.INVISIBLE);
						}
					}
					else if(action.getCode() == 131)
					{
						// Code 131 opens the script named in row 0 in a JavaScript viewer; when
						// request 59 returns, only a hint is shown.
						String filename = Utils.getText(argEdits[0]);
						if(filename.length() == 0)
							Utils.showError(this, 691, new Object[0]);
						else
						{
							String path = Utils.resolvePath(filename);
							if(path == null)
								Utils.showError(this, 931, new Object[0]);
							else
							{
								File scriptFile = new File(path);
								try
								{
									Intent intent = new Intent("android.intent.action.VIEW");
									intent.setDataAndType(Uri.fromFile(scriptFile), "text/javascript");
									startActivityForResult(intent, 59);
								}
								catch(Exception e)
								{
									Utils.showErrorText(this, "no editor", new Object[0]);
								}
							}
						}
					}
					else
						startCrop(action.getImageArg(i).getUri(this));
				}
				else if(v == icons[i])
				{
					if(action.getArgType(i) == 2)
					{
						argIndex = i;

						// App icon clicks open the app selector (request 6). Code 252 offers share
						// targets, and code 173 preselects its current apps with showApps off.
						boolean includeLaunchers = action.getCode() == 20 || action.getCode() == 173;
						boolean launchTask = action.getCode() == 20;
						boolean showApps = true;
						boolean noIntentOnly = true;
						AppSelection src = null;
						ArrayList launchActions = null;

						if(action.getCode() == 252)
							launchActions = IntentFactory.getShareTargets(getPackageManager());
						else if(action.getCode() == 173)
						{
							noIntentOnly = false;

							AppSelection target = action.getAppArg(1);
							src = new AppSelection();
							for(int i1 = 0; i1 < target.getCount(); i1++)
								src.add(target.getPackage(i1), target.getClassName(i1), target.getLabel(i1));

							showApps = false;
						}

						startActivitySafely(AppSelect.createIntent(showApps, launchTask, false, false,
								includeLaunchers, noIntentOnly, launchActions, src), 6);
					}
					else if(action.getArgType(i) == 1)
						showValuePicker(i, 1153);
					else if(action.getArgType(i) == 4)
					{
						argIndex = i;

						// Image icon clicks open the image selector with mode flags that depend on
						// the code, and the answer comes back as request 58.
						int argCode = action.getCode();
						int modes = 260;
						if(argCode != 138)
							modes = 292;
						if(runMode == RunMode.None && argCode != 138)
							modes |= 8;

						if(argCode != 525 && argCode != 538 && argCode != 536 && argCode != 523 &&
								argCode != 138)
						{
							if(argCode != 188)
								modes |= 0x80;
							modes |= 0x53;
						}

						startActivitySafely(ImageSelect.getIntent(this, modes), 58);
					}
				}
				else if(v == chooseButtons[i])
					showArgPicker(i);
				else if(v == varButtons[i])
				{
					// The variable button readies the row's edit for insertion. Code 664 and
					// "uvar" rows use a scoped picker, which needs at least one variable in scope.
					VariableStore.prepareInsert(argEdits[i]);
					String argType = ActionRegistry.getArgKind(action.getCode(), i);
					if(action.getCode() != 664 && !argType.equals("uvar"))
						showVariablePicker(1642);
					else if(VariableStore.getVariableScope(this, varNames).isEmpty())
						Utils.showMessage(this, 203, new Object[0]);
					else
						showVariablePicker(1643);
				}
				else if(v == plusButtons[i])
				{
					// incrementProgressBy does not report a user change, so onProgressChanged is
					// called with fromUser true to update the label and any live volume.
					argSeekBars[i].incrementProgressBy(ActionRegistry.getStep(action.getCode(), i));
					onProgressChanged(argSeekBars[i], argSeekBars[i].getProgress(), true);
				}
				else if(v == minusButtons[i])
				{
					argSeekBars[i].incrementProgressBy(-ActionRegistry.getStep(action.getCode(), i));
					onProgressChanged(argSeekBars[i], argSeekBars[i].getProgress(), true);
				}
				else if(v.equals(argConfigButtons[i]))
				{
					// The config button opens the plugin editor (request 51) with the variables in
					// scope, or the scene element editor for other codes.
					argIndex = 0;
					if(ActionRegistry.isPluginAction(action.getCode()))
					{
						Intent intent = CodeNames.getEditIntent(this, CodeType.Action, action.getBundleArg(0),
								action.getCode(), VariableStore.getVariableScope(this, varNames));
						if(intent != null)
							startActivitySafely(intent, 51);
					}
					else
						openSceneElementEditor();
				}
				else if(v == resetButtons[i])
				{
					// toggleArg returns the text from before the toggle, which applyLookupText
					// uses after the row is redrawn.
					String before = toggleArg(action, i);
					refreshArgs(i);
					applyLookupText(action, i, before);
				}
				else if(v == argCheckBoxes[i])
				{
					int actionCode = action.getCode();
					// Codes with a linked row write the checkbox into the action at once, because
					// the linked row reads it.
					if(ActionRegistry.getLinkedArg(actionCode) != -1)
					{
						action.setArg(i, argCheckBoxes[i].isChecked());
						refreshDependentArg();
					}

					// Some checkboxes redraw the row they control after writing the arg. Root-only
					// options are unchecked again, with an error, when root access is missing.
					if(actionCode == 47 && i == 5 && !argCheckBoxes[i].isChecked())
						AppUtil.showTip(this, 1, 1434, 1);
					else if(actionCode == 15 && i == 4)
					{
						action.setArg(4, argCheckBoxes[4].isChecked());
						refreshArgs(0);
					}
					else if(actionCode == 376 && i == 2)
					{
						action.setArg(2, argCheckBoxes[2].isChecked());
						refreshArgs(3);
					}
					else if(actionCode == 810 && i == 1)
						AppUtil.showTip(this, 1, 1230, 1);
					else if(actionCode == 443 && i == 1)
						refreshArgs(2);
					else if(actionCode == 598 && i == 6)
						refreshArgs(7);
					else if(actionCode == 41 && !Utils.hasHandler(getPackageManager(), "sms"))
						AppUtil.showTip(this, 1, 559, 1);
					else if(((actionCode == 18 && i == 1) ||
							(actionCode == 667 && i == 9) ||
							(actionCode == 412 && i == 3) ||
							(actionCode == 123 && i == 2) ||
							(actionCode == 406 && i == 2) ||
							(actionCode == 404 && i == 2) ||
							(actionCode == 405 && i == 2) ||
							(actionCode == 400 && i == 2) ||
							(actionCode == 409 && i == 2) ||
							(actionCode == 408 && i == 2)) && !RootAccess.isAvailable(this))
					{
						argCheckBoxes[i].setChecked(false);
						Utils.showError(this, 121, new Object[0]);
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		// After the base call, the linked row is redrawn and the action bar and menu are rebuilt
		// for the new configuration.
		super.onConfigurationChanged(config);
		refreshDependentArg();

		getActionBar().hide();
		ActionBarUtil.setup(this, true);
		getActionBar().show();

		invalidateOptionsMenu();

		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Setup order: views and listeners, then argument rows, then state from extras or saved
		// state, then the action, and finally the list helper and spinner listener.
		super.onCreateWithLayout(savedInstanceState, R.layout.actionedit);

		configureButtons(false, 585, 222);

		listHelper = new DragDropHelper();

		labelEdit = (EditText)findViewById(R.id.label_edittext);
		labelCheckbox = (CheckBox)findViewById(R.id.label_checkbox);
		labelCheckbox.setOnCheckedChangeListener(new LabelCheckListener(this));
		labelLayout = (LinearLayout)findViewById(R.id.label_layout);

		bindConditionViews(true);

		String wordLabel = StringResources.getString(this, 291, new Object[0]) + " ";
		((TextView)findViewById(R.id.word_label)).setText(wordLabel);

		continueOnErrorCheckbox = (CheckBox)findViewById(R.id.continue_on_error_checkbox);
		continueOnErrorLayout = (LinearLayout)findViewById(R.id.continue_on_error_layout);
		Utils.setViewText(this, R.id.continue_on_error_label, 687);

		listBuilderLayout = (LinearLayout)findViewById(R.id.list_builder_layout);
		listBuilder = (ListView)findViewById(R.id.list_builder);
		listBuilder.setOnTouchListener(new ListBuilderTouchListener(this));

		newButton = (ImageButton)findViewById(R.id.button_new);
		if(newButton != null)
			newButton.setOnClickListener(new NewButtonClickListener(this));

		contentScroller = (MyScrollView)findViewById(R.id.content_scroller);
		setupTouch(contentScroller);

		// Row views are built before the loop below wires each of the ten rows' buttons to
		// onClick.
		buildArgLayouts(10, 90111);

		for(int i = 0; i < 10; i++)
		{
			helpButtons[i].setOnClickListener(this);
			plusButtons[i].setOnClickListener(this);
			minusButtons[i].setOnClickListener(this);
			resetButtons[i].setOnClickListener(this);
			argCheckBoxes[i].setOnClickListener(this);
			argTestButtons[i].setOnClickListener(this);
			argConfigButtons[i].setOnClickListener(this);
		}

		// Code 60 hides or shows rows by the text of these two edits, through afterTextChanged.
		argEdits[3].addTextChangedListener(this);
		argEdits[6].addTextChangedListener(this);

		// First creation reads the intent extras. Recreation reads the nested "savedState" bundle
		// and the voice state.
		if(savedInstanceState == null)
			savedState = getIntent().getExtras();
		else
		{
			savedState = savedInstanceState.getBundle("savedState");

			initialLabel = savedInstanceState.getString("ilabel");

			if(savedInstanceState.containsKey("ttsv"))
				ttsVoices = savedInstanceState.getStringArrayList("ttsv");
			if(savedInstanceState.containsKey("ttse"))
				ttsVoiceIndex = savedInstanceState.getInt("ttse");
		}

		actionIndex = savedState.getInt("actioncode", -1);

		setTitle(StringResources.getString(this, 905, new Object[0]));

		// A missing "raf" keeps RunMode.None, so the editor edits and returns.
		if(savedState.containsKey("raf"))
			runMode = RunMode.valueOf(savedState.getString("raf"));

		actionLabels = savedState.getStringArrayList("lbl");

		// Upper bound for the position arg checked for code 135 in validateUi. It keeps 99 when the
		// extra is absent, and editSubAction passes 1.
		argLimit = savedState.getInt("noa", argLimit);

		if(savedState.containsKey("sc"))
		{
			sceneName = savedState.getString("sc");
			sceneElements = savedState.getStringArrayList("el");
		}
		if(savedState.containsKey("dsn"))
			dataSourceNames = savedState.getStringArrayList("dsn");

		if(savedState.containsKey("jos"))
			jsOptions = JsHelper.parseOptions(savedState.getStringArray("jos"));

		Bundle actionBundle = savedState.getBundle("aci");

		// "actionindex" in the extras is the code of a new action to create, and "aci" is a packed
		// existing action. With neither, a fresh editor opens the type picker.
		int newActionCode = savedState.getInt("actionindex", -1);
		if(newActionCode != -1)
		{
			action = new TaskAction(newActionCode);
			updateVariableFlags();
			refreshArgs(-1);
			setupListBuilder();
		}
		else if(actionBundle == null)
		{
			if(savedInstanceState == null)
			{
				argIndex = -1;
				showActionTypePicker();
			}
		}
		else
		{
			action = new TaskAction(new BundleReader(actionBundle));

			if(savedInstanceState == null)
				initialLabel = action.hasLabel() ? action.getLabel() : null;

			refreshActionVars();
			updateVariableFlags();
			refreshArgs(-1);
			setupListBuilder();

			int actionCode = action.getCode();

			// Codes that have an intro tip show it. Code 551 shows its list tip only when there is
			// no intro tip or showTip returned false.
			if((ActionRegistry.hasIntroTip(actionCode) ? !AppUtil.showTip(this, 1, 674, 1) : true) &&
					actionCode == 551)
				AppUtil.showTip(this, 0, 6, 2);

			initJsEditor();
		}

		// The list helper is initialised with the list, the add button, the scroll indicators and
		// the scroller, after the action is set up.
		listHelper.init(
			listBuilder, newButton,
			false,
			findViewById(R.id.scroll_up_indicator_lb),
			findViewById(R.id.scroll_down_indicator_lb),
			contentScroller,
			this);

		super.setSpinnerListener(this, 3);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item 8 reopens the type picker, and 7777 opens help when the action has a help key.
		ActionBarUtil.addItem(this, 8, 1774, menu);

		if(action != null && action.getHelpKey() != null)
			ActionBarUtil.addHelpItem(this, 7777, menu);

		return super.addMenuItems(menu, 345, 1024);
	}

	@Override
	public void onDestroy()
	{
		// References are dropped after the base class is done, including the static engine list
		// that instances share.
		super.onDestroy();

		if(listHelper != null)
		{
			listHelper.destroy();
			listHelper = null;
		}
		newButton = null;
		ttsEngines = null;
		ttsVoices = null;
		camera = null;
		jsi = null;
		continueOnErrorLayout = null;
		continueOnErrorCheckbox = null;
		labelEdit = null;
		labelLayout = null;
		contentScroller = null;
		listBuilderLayout = null;
		listBuilder = null;
		sceneElements = null;
		action = null;
		savedState = null;
		actionLabels = null;
	}

	/**
	 * Requires an action. argN becomes the row whose spinner fired, or -1 if it is none of them.
	 * Per-code branches redraw the rows that read this spinner.
	 */
	@Override
	public void onItemSelected(AdapterView parent, View v, int position, long id)
	{
		int code = action.getCode();

		int argN = 0;
		while(true)
		{
			if(argN >= action.getArgCount())
			{
				argN = -1;
				break;
			}
			if(parent.equals(spinners[argN]))
				break;
			argN++;
		}

		// Code 69 clears the element data in row 3 when its type changes.
		if(code == 69 && argN == 1)
			Utils.setText(argEdits[3], "");
		else if(ArgRules.hasDependentArg(code) && position == 0)
			refreshArgs(1);
		else if(code == 490 && argN == 0)
			refreshArgs(1);

		// Codes 457 and 192 are handled in the last branch, where a type change in row 0 rechecks
		// the ringtone name.
		if(code != 457 && code != 192)
		{
			if(code == 101)
			{
				if(argN == 0)
				{
					// Switching camera releases the open one, so the redrawn rows read from the
					// newly chosen camera.
					releaseCamera();

					refreshArgs(6);
					refreshArgs(8);
					refreshArgs(9);
					refreshArgs(7);
					refreshArgs(5);
				}
			}
			else if(code == 53)
				refreshArgs(3);
			else if(code == 185)
				refreshArgs(1);
			else if(code == 64)
				refreshArgs(3);
			else if(code == 135)
			{
				refreshArgs(1);
				refreshArgs(2);
			}
			else if(code == 173)
			{
				if(MyVpnService.isDisconnectMode(position))
					action.getAppArg(1).clear();
				else if(!VpnCheck.isSupported())
					Utils.showWarning(this, 1226, new Object[0]);

				refreshArgs(1);
			}
			else if(code == 667 && argN == 0)
			{
				// Code 667 writes the format and clears row 4 in the action first, because the
				// rows read the action when redrawn.
				action.setArg(0, getSpinnerIndex(0));
				action.setArg(4, "");
				refreshArgs(2);
				refreshArgs(4);
				refreshArgs(3);
				refreshArgs(6);
				refreshArgs(1);
				refreshArgs(9);
			}
			else if(code == 47)
			{
				// Code 47 writes the overlay type, redraws rows 2 to 4, and warns when an overlay
				// scene takes input.
				action.setArg(1, getSpinnerIndex(1));
				refreshArgs(2);
				refreshArgs(3);
				refreshArgs(4);

				if(action.getCode() == 47)
				{
					String name = Utils.getText(argEdits[0]);
					if(OverlayType.values()[getSpinnerIndex(1)] == OverlayType.Overlay)
					{
						ProfileStore taskRef = getTaskStore();
						if(taskRef.exists(name) && taskRef.sceneHasInput(name))
							Utils.showMessage(this, 1975, 888, 1);
					}
				}
			}
			else if(code == 119)
			{
				refreshArgs(1);
				refreshArgs(4);
				refreshArgs(3);
			}
			else if(code == 999)
			{
				// Code 999 resets the level row when the type changes.
				action.setArg(1, 0);
				refreshArgs(1);
			}
			else if(code == 552)
			{
				action.setArg(1, position);
				refreshDependentArg();
			}
			else if(code == 133 && argN == 0)
			{
				action.setArg(0, position);
				refreshArgs(2);
				refreshArgs(1);
			}
			else if(code == 559)
			{
				if(position != 3)
					AppUtil.showTip(this, 1, 1027, 1);
			}
			else if(code != 444 && code != 442)
			{
				if(ArgRules.hasDependentArg(code))
					refreshArgs(1);
				else if(code == 643 && position == 0)
					refreshArgs(1);
			}
			else
				refreshArgs(1);
		}
		else if(argN == 0)
		{
			String label = Utils.getText(argEdits[1]);
			// A ringtone name that is not found for the new type is cleared.
			if(label.length() > 0 &&
					RingtoneHelper.findRingtone(this, ActionRegistry.getRingtoneType(position), label) == null)
			{
				action.setArg(1, "");
				refreshArgs(1);
			}

			if(code == 192)
			{
				// Code 192 also moves spinner 2 by ringtone type: type 4 selects position 4, type
				// 2 selects 5, and type 1 selects 2. Any other type is logged.
				int ringtoneType = ActionRegistry.getRingtoneType(position);
				int index = -1;
				if(ringtoneType == 4)
					index = 4;
				else if(ringtoneType == 2)
					index = 5;
				else if(ringtoneType == 1)
					index = 2;
				else
					Logger.error("ActionEdit", "unexpected ringtone type " + ringtoneType);

				if(index != -1)
					spinners[2].setSelection(index, true);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed while confirmAndRun returns false. When it returns true, the action was
		// already run or returned, and the default handling goes on.
		return keyCode == KeyEvent.KEYCODE_BACK && !confirmAndRun() ||
			super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNothingSelected(AdapterView av) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		boolean handled = true;
		// Item 6 leaves without saving, and in run mode also stops the service. Home confirms,
		// like back. Other ids go to the help handler.
		switch(mi.getItemId())
		{
		case 6:
			if(runMode != RunMode.None)
			{
				finishEditing();
				break;
			}
			finish();
			break;

		case 8:
			argIndex = -1;
			showActionTypePicker();
			break;

		case 7777:
			if(action.getHelpKey() != null)
			{
				launchingActivity = true;

				if(action.getCode() == 915)
				{
					HTMLView.launch(this, "cpu.html", -1, HelpKind.Inform);
					break;
				}
				HTMLView.launch(this, getHelpPath("ah", action.getHelpKey()), -1, HelpKind.Inform);
			}
			break;

		case android.R.id.home:
			confirmAndRun();
			break;

		default:
			handled = onHelpItem(mi, "help/ah_index.html", "activity_actionedit.html");
			break;
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		// Leaving the screen undoes live effects: the camera is released, a test script stops, and
		// a live volume change is restored.
		Logger.log("ActionEdit", "onpause");

		super.onPause();

		releaseCamera();

		if(jsi != null)
			stopJs();

		if(action != null)
			saveOrRestoreVolume(false, action.getCode());

		// A run-mode editor ends when the user left it or it is finishing, unless it is waiting on
		// an activity it launched itself.
		if(runMode != RunMode.None && !launchingActivity &&
				(leftForeground || isFinishing()))
			finishEditing();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user changes, or calls made as if from the user, are handled. The bar's row is
		// found by comparing it with each seek bar.
		if(fromUser)
		{
			seekBar.requestFocus();
			if(argSeekBars == null)
				Logger.error("ActionEdit", "onProgressChanged: null seekers");
			else if(argValueViews == null)
				Logger.error("ActionEdit", "onProgressChanged: null seekers");
			else if(action == null)
				Logger.error("ActionEdit", "onProgressChanged: null action");
			else
			{
				for(int i = 0; i < action.getArgCount(); i++)
				{
					if(argSeekBars[i] == null)
						Logger.error("ActionEdit", "onProgressChanged: null seeker index " + i);
					else if(argValueViews[i] == null)
						Logger.error("ActionEdit", "onProgressChanged: null text view index " + i);
					else if(seekBar.equals(argSeekBars[i]))
					{
						int actionCode = action.getCode();
						String suffix = ActionRegistry.getUnitSuffix(actionCode, i);

						int val = seekBar.getProgress();

						int minVal;
						// Zoom bars start at 1. Other bars add their registered minimum, unless
						// none is set.
						if(isZoomArg(i))
							minVal = 1;
						else
							minVal = ActionRegistry.getMinValue(actionCode, i);

						if(minVal > Integer.MIN_VALUE)
							val += minVal;

						boolean isArg2 = i == 2;

						String labelText;
						// Labels: linked-row codes name the value 600, plugins name 0 and the
						// maximum, and code 47 rows 2 and 3 describe the value against 0, 100 and
						// 200. Example: row 2 at 50 uses string 1334, and row 3 at 150 uses 618.
						if(ActionRegistry.getLinkedArg(actionCode) != -1 && progress + minVal == 600)
							labelText = StringResources.getString(this, 295, new Object[0]);
						else if(ActionRegistry.isPluginAction(actionCode))
						{
							if(progress == 0)
								labelText = StringResources.getString(this, 270, new Object[0]);
							else if(progress + minVal == ActionRegistry.getMaxValue(actionCode, i))
								labelText = StringResources.getString(this, 295, new Object[0]);
							else
								labelText = Integer.toString(val);
						}
						else if(actionCode == 47 && (i == 3 || isArg2))
						{
							labelText = StringResources.getString(this,
								(val == 100) ? 1921 :
								(val == 0) ? (isArg2 ? 1334 : 1563) :
								(val == 200) ? (isArg2 ? 92 : 390) :
								(val < 100) ? (isArg2 ? 1334 : 2000) :
								(isArg2 ? 92 : 618), new Object[0]);
						}
						else
							labelText = Integer.toString(val);

						if(suffix != null)
							labelText += suffix;

						argValueViews[i].setText(labelText);

						// actually set the volume (until save or cancel)
						int streamCode = ActionRegistry.getVolumeStream(actionCode);

						// Volume codes apply the value to the stream at once. The original volume
						// is saved first, so onPause or a type change can restore it.
						if(streamCode != -1)
						{
							AudioManager am = (AudioManager)SystemServices.get(
								this, "audio", "ActionEdit", "opc");

							if(am != null)
							{
								saveOrRestoreVolume(true, actionCode);
								Utils.prepareStream(this, streamCode);
								am.setStreamVolume(streamCode, val, AudioManager.FLAG_PLAY_SOUND);
								return;
							}
						}
						return;
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The rows are saved into the action before it is packed, so recreation shows the edited
		// values.
		super.onSaveInstanceState(outState);
		Logger.log("ActionEdit", "OSIS");
		if(action != null)
		{
			saveUiToAction();
			savedState.putBundle("aci", action.pack(0).toBundle());
			// The action is rebuilt from "aci" after recreation, not made afresh from its code.
			savedState.remove("actionindex");
		}
		savedState.putInt("actioncode", actionIndex);
		if(sceneName != null)
		{
			outState.putString("sc", sceneName);
			outState.putStringArrayList("el", sceneElements);
		}
		if(dataSourceNames != null)
			outState.putStringArrayList("dsn", dataSourceNames);

		outState.putString("raf", runMode.toString());

		outState.putBundle("savedState", savedState);

		outState.putString("ilabel", initialLabel);

		// The voice state goes into the top-level bundle, which onCreate reads directly.
		outState.putStringArrayList("ttsv", ttsVoices);
		outState.putInt("ttse", ttsVoiceIndex);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// A drag that starts on a bar takes focus away from a condition edit that holds it.
		View root = findFocusedEdit(action);
		if(isConditionView(root))
			root.clearFocus();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onTextChanged(CharSequence text, int startChar, int lengthBefore, int lengthAfter) {}

	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();

		// The flag is set only when the user leaves, not when an activity this editor launched
		// comes to the front.
		if(runMode != RunMode.None && !launchingActivity)
			leftForeground = true;
	}

	// --- listeners of the pickers and prompts this editor opens

	// inserts text at the edit's cursor (replacing its selection)
	static void insertText(EditText edit, String text)
	{
		// A missing cursor (negative position) counts as 0, and a reversed selection is put in
		// order: a selection from 5 to 2 replaces characters 2 to 5.
		int start = Math.max(edit.getSelectionStart(), 0), end = Math.max(edit.getSelectionEnd(), 0);
		edit.getText().replace(Math.min(start, end), Math.max(start, end), text);
	}

	// a picked item (its label) becomes the arg's text
	static class CollectionPickListener extends Handler
	{
		/**
		 * Pick listeners are Handlers on the main looper, so picks update views on the UI thread;
		 * msg.obj carries the picked item's text.
		 */
		private final ActionEdit edit;
		private final int arg;

		CollectionPickListener(ActionEdit edit, int arg)
		{
			super(Looper.getMainLooper());
			this.edit = edit;
			this.arg = arg;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Utils.setText(edit.argEdits[arg], (String) msg.obj);
		}
	}

	// the same, where the "none" entry (-1) clears the arg
	static class ListPickListener extends CollectionPickListener
	{
		/**
		 * Copies of the parent's private fields, which a subclass cannot read.
		 */
		private final ActionEdit edit;
		private final int arg;

		ListPickListener(ActionEdit edit, int arg)
		{
			super(edit, arg);
			this.edit = edit;
			this.arg = arg;
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == -1)
				Utils.setText(edit.argEdits[arg], "");
			else
				super.handleMessage(msg);
		}
	}

	// the task picked for a menu item arg; code 552's other rows follow the task
	static class MenuItemPickListener extends CollectionPickListener
	{
		MenuItemPickListener(ActionEdit edit, int arg)
		{
			super(edit, arg);
		}
	}

	static class AltMenuItemPickListener extends CollectionPickListener
	{
		private final ActionEdit edit;

		AltMenuItemPickListener(ActionEdit edit, int arg)
		{
			super(edit, arg);
			this.edit = edit;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The text is set first, and then the linked row is redrawn from it.
			super.handleMessage(msg);
			edit.refreshDependentArg();
		}
	}

	// a picked state or event name, for code 347
	static class StateCodePickListener extends CollectionPickListener
	{
		StateCodePickListener(ActionEdit edit, int arg)
		{
			super(edit, arg);
		}
	}

	static class EventCodePickListener extends CollectionPickListener
	{
		EventCodePickListener(ActionEdit edit, int arg)
		{
			super(edit, arg);
		}
	}

	static class JsActionPickListener extends Handler
	{
		private final ActionEdit edit;
		private final int arg;

		JsActionPickListener(ActionEdit edit, int arg)
		{
			super(Looper.getMainLooper());
			this.edit = edit;
			this.arg = arg;
		}

		// the call goes in at the cursor
		@Override
		public void handleMessage(Message msg)
		{
			insertText(edit.argEdits[arg], (String) msg.obj);
		}
	}

	static class JsLibraryPickListener extends Handler
	{
		private final ActionEdit edit;
		private final int arg;

		JsLibraryPickListener(ActionEdit edit, int arg)
		{
			super(Looper.getMainLooper());
			this.edit = edit;
			this.arg = arg;
		}

		// libraries are separated by ";"
		@Override
		public void handleMessage(Message msg)
		{
			String text = Utils.getText(edit.argEdits[arg]);
			// Example: a row holding "a" plus the pick "b" gives "a;b", while an empty row takes
			// just "b".
			Utils.setText(edit.argEdits[arg], text.isEmpty() ? (String) msg.obj : text + ";" + msg.obj);
		}
	}

	// the picked action's name into the "act" arg being edited
	static class ActionCodePickListener extends Handler
	{
		/**
		 * The target row is read from edit.argIndex when the message arrives, not when the
		 * listener is made.
		 */
		private final ActionEdit edit;

		ActionCodePickListener(ActionEdit edit)
		{
			super(Looper.getMainLooper());
			this.edit = edit;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Utils.setText(edit.argEdits[edit.argIndex], (String) msg.obj);
		}
	}

	static class CpuValuePickListener extends ActionCodePickListener
	{
		/**
		 * Used for code 915 frequencies, which go to the row that showArgPicker recorded.
		 */
		CpuValuePickListener(ActionEdit edit)
		{
			super(edit);
		}
	}

	// the colour dialog sends the picked colour
	static class ColourPickListener extends Handler
	{
		private final ActionEdit edit;

		ColourPickListener(ActionEdit edit)
		{
			super(Looper.getMainLooper());
			this.edit = edit;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// msg.what carries the colour as an int, which is turned into its string form.
			Utils.setText(edit.argEdits[edit.argIndex], ColorUtil.toString(msg.what));
		}
	}

	// an item of the key list (its id is its index in ItemCodes) goes in at the cursor
	static class ItemCodePickListener extends Handler
	{
		private final EditText text;

		ItemCodePickListener(ActionEdit edit, EditText text)
		{
			super(Looper.getMainLooper());
			this.text = text;
		}

		@Override
		public void handleMessage(Message msg)
		{
			insertText(text, Integer.toString(ItemCodes.getCodes()[msg.what]));
		}
	}

	// a picked scene (or, title 98, element) name
	static class ValuePickListener extends CollectionPickListener
	{
		ValuePickListener(ActionEdit edit, int arg, int titleId)
		{
			super(edit, arg);
		}
	}

	// a script function, into its arg or (-1) the focused edit
	static class FunctionPickListener extends Handler
	{
		private final ActionEdit edit;
		private final String[] labels;
		private final int arg;

		FunctionPickListener(ActionEdit edit, String[] labels, int arg)
		{
			super(Looper.getMainLooper());
			this.edit = edit;
			this.labels = labels;
			this.arg = arg;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// labels matches the dialog's items by position, and "()" is appended. A null focused
			// edit is ignored.
			EditText text = arg == -1 ? edit.findFocusedEdit(edit.action) : edit.argEdits[arg];
			if (text != null)
				insertText(text, labels[msg.what] + "()");
		}
	}

	// a picked class, as its full name
	static class ClassPickListener extends Handler
	{
		private final List packages;
		private final List names;
		private final EditText text;

		ClassPickListener(ActionEdit edit, List packages, List names, boolean unused, EditText text)
		{
			super(Looper.getMainLooper());
			this.packages = packages;
			this.names = names;
			this.text = text;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Rebuilds the full class name from the parallel lists.
			Utils.setText(text, packages.get(msg.what) + "." + names.get(msg.what));
		}
	}

	// a picked method (or "new"), with its signature
	static class MethodPickListener extends Handler
	{
		private final List names;
		private final String[] signatures;
		private final EditText text;

		MethodPickListener(ActionEdit edit, List names, String[] signatures, EditText text)
		{
			super(Looper.getMainLooper());
			this.names = names;
			this.signatures = signatures;
			this.text = text;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Joins the method name and its signature.
			Utils.setText(text, names.get(msg.what) + signatures[msg.what]);
		}
	}

	static class FieldPickListener extends Handler
	{
		private final EditText text;

		FieldPickListener(ActionEdit edit, EditText text)
		{
			super(Looper.getMainLooper());
			this.text = text;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// msg.obj is the field name.
			Utils.setText(text, (String) msg.obj);
		}
	}

	// a picked variable goes in at the cursor of the focused edit
	static class VariableSelectListener extends Handler
	{
		private final ActionEdit edit;

		VariableSelectListener(ActionEdit edit, int titleId)
		{
			super(Looper.getMainLooper());
			this.edit = edit;
		}

		@Override
		public void handleMessage(Message msg)
		{
			EditText text = edit.findFocusedEdit(edit.action);
			if (text != null)
				insertText(text, (String) msg.obj);
		}
	}

	// the picked engine's voice data is checked (request 50), which lists its voices
	static class TtsEngineSelectListener extends Handler
	{
		private final ActionEdit edit;

		TtsEngineSelectListener(ActionEdit edit)
		{
			super(Looper.getMainLooper());
			this.edit = edit;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The voice-data check of the chosen engine is answered as request 50.
			ResolveInfo engine = (ResolveInfo) ttsEngines.get(msg.what);
			edit.ttsEngineName = engine.activityInfo.packageName;
			edit.startActivitySafely(new Intent("android.speech.tts.engine.CHECK_TTS_DATA")
				.setPackage(edit.ttsEngineName), 50);
		}
	}

	// arg 1 takes "engine:voice"
	static class TtsVoiceSelectListener extends Handler
	{
		private final ActionEdit edit;

		TtsVoiceSelectListener(ActionEdit edit)
		{
			super(Looper.getMainLooper());
			this.edit = edit;
		}

		@Override
		public void handleMessage(Message msg)
		{
			ttsVoiceIndex = msg.what;
			// Example: engine "pkg" and voice "v1" give "pkg:v1".
			Utils.setText(edit.argEdits[1], edit.ttsEngineName + ":" + ttsVoices.get(msg.what));
		}
	}

	// the type dialog closed: with a picked code or none (-1)
	static class ActionPickerDismissListener implements DialogInterface.OnDismissListener
	{
		private final ActionEdit edit;
		private final ActionTypeDialog dialog;

		ActionPickerDismissListener(ActionEdit edit, ActionTypeDialog dialog)
		{
			this.edit = edit;
			this.dialog = dialog;
		}

		@Override
		public void onDismiss(DialogInterface d)
		{
			// This also runs after a cancel, because a cancelled dialog is dismissed too.
			edit.onActionTypePicked(dialog.getSelectedCode());
		}
	}

	// cancelling the type of a new action leaves the editor
	static class ActionPickerCancelListener implements DialogInterface.OnCancelListener
	{
		private final ActionEdit edit;

		ActionPickerCancelListener(ActionEdit edit)
		{
			this.edit = edit;
		}

		@Override
		public void onCancel(DialogInterface d)
		{
			// A new editor with no action has nothing to edit, so it closes.
			edit.contentScroller.setVisibility(View.VISIBLE);
			if (edit.action == null)
				edit.finish();
		}
	}

	// OK opens the screen that makes the app a device administrator
	static class DeviceAdminConfirmListener implements DialogInterface.OnClickListener
	{
		private final ActionEdit edit;

		DeviceAdminConfirmListener(ActionEdit edit)
		{
			this.edit = edit;
		}

		@Override
		public void onClick(DialogInterface d, int which)
		{
			// The admin screen's result is request 61, which resumes runOrReturn.
			if (which == DialogInterface.BUTTON_POSITIVE)
				edit.startActivitySafely(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
					.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MyDeviceAdminReceiver.getComponent(edit)), 61);
		}
	}

	// OK opens the accessibility settings
	static class AccessibilityConfirmListener implements DialogInterface.OnClickListener
	{
		private final ActionEdit edit;

		AccessibilityConfirmListener(ActionEdit edit)
		{
			this.edit = edit;
		}

		@Override
		public void onClick(DialogInterface d, int which)
		{
			// The settings screen's result is also request 61.
			if (which == DialogInterface.BUTTON_POSITIVE)
				edit.startActivitySafely(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS), 61);
		}
	}

	// OK opens the location settings; No goes on without location
	static class LocationConfirmListener implements DialogInterface.OnClickListener
	{
		private final ActionEdit edit;

		LocationConfirmListener(ActionEdit edit)
		{
			this.edit = edit;
		}

		@Override
		public void onClick(DialogInterface d, int which)
		{
			// The settings screen's result is request 61; answering No goes on to run or return at
			// once.
			if (which == DialogInterface.BUTTON_POSITIVE)
				edit.startActivitySafely(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 61);
			else
				edit.runOrReturn();
		}
	}

	// the storage grant screen, whose result (request 62) goes on to run or return
	static class FileAccessListener implements Runnable
	{
		private final ActionEdit edit;

		FileAccessListener(ActionEdit edit)
		{
			this.edit = edit;
		}

		@Override
		public void run()
		{
			// The result is answered as StorageAccess.REQUEST in onActivityResult.
			edit.startActivitySafely(StorageAccess.getAccessIntent(edit), StorageAccess.REQUEST);
		}
	}

	// the label edit shows while its box is checked
	static class LabelCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		private final ActionEdit edit;

		LabelCheckListener(ActionEdit edit)
		{
			this.edit = edit;
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked)
		{
			// Saving reads the checkbox, not the edit's visibility.
			edit.labelEdit.setVisibility(checked ? View.VISIBLE : View.GONE);
		}
	}

	// a drag in the list builder takes its touches
	static class ListBuilderTouchListener implements View.OnTouchListener
	{
		private final ActionEdit edit;

		ListBuilderTouchListener(ActionEdit edit)
		{
			this.edit = edit;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Returning the helper's answer lets it consume touches during a drag.
			return edit.listHelper.onTouch(event);
		}
	}

	static class NewButtonClickListener implements View.OnClickListener
	{
		private final ActionEdit edit;

		NewButtonClickListener(ActionEdit edit)
		{
			this.edit = edit;
		}

		@Override
		public void onClick(View v)
		{
			// Appends an item and scrolls down to it.
			edit.addListBuilderItem();
		}
	}
}
