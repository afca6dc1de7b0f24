/*
 * An Android activity that edits one scene element, or the scene's own properties, and returns the
 * result packed in a bundle. Its tabs are laid out in a fixed order: tab 0 holds the element's arg
 * rows, then an optional list-builder tab, an optional tab for the linked element, and one
 * task-editor tab for each visible event. On a tab switch, onTabUnselected first records the tab
 * being left in pendingTab. onTabSelected then validates and stores that tab's values before
 * showTab lays out the new one, and if the values are refused the old tab is selected again. The
 * element, scene, flags, tab, scroll position and any unsaved task survive recreation through the
 * instance-state bundle. A successful save also leaves a CachedEditState in a static map keyed by
 * scene name.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The activity is its own listener for tabs, clicks, spinner selections and list-builder drops, so
 * each callback has to work out from the view or tab position which arg or tab it concerns.
 */
public class SceneEditElement extends HasArgsEdit
	implements
		ActionBar.TabListener,
		View.OnClickListener,
		AdapterView.OnItemSelectedListener,
		DragListener {

	/**
	 * These keys are read both from the saved-state bundle and from the launching intent's extras,
	 * so a caller uses the same names to pass in the element, scene, flags, tab and position.
	 */
	private static final String STATE_BUNDLE_ELEMENT = "el";
	private static final String STATE_BUNDLE_SCENE = "sc";
	private static final String STATE_BUNDLE_FLAGS = "flags";
	private static final String STATE_BUNDLE_TAB = "curtab";
	private static final String STATE_BUNDLE_TASK = "task";
	static final String STATE_BUNDLE_POS = "curpos";

	/**
	 * The number of arg rows built. The listener loop in setupArgViews and the trailing hide loop
	 * of a full updateArgs refresh both run over rows 0 to ARG_ROWS - 1.
	 */
	static private final int ARG_ROWS = 9;
	/**
	 * Created lazily on the first successful saveAndExit and read through getCachedResult. Being
	 * static, it lasts beyond any one editor instance.
	 */
	private static HashMap<String,CachedEditState> resultCache;

	private final static int MENU_ITEM_CANCEL = 6;
	private final static int MENU_ITEM_HELP = 109;

	/**
	 * Result codes for onActivityResult. The literals 3, 4 and 7 are also handled there, and
	 * requests that MacroEditView.isEditorRequest accepts are passed to the task editor before any
	 * of these are checked.
	 */
	private final static int REQUEST_SCENE_EDIT = 2;
	private final static int REQUEST_ACTION_EDIT = 5;
	private final static int REQUEST_IMAGE_EDIT = 50;
	private final static int REQUEST_DOODLE_EDIT = 51;

	/**
	 * The list-builder tab, when present, always follows the scene tab directly.
	 */
	private final static int LIST_BUILDER_TAB_POSITION = 1;

	/**
	 * Bit flags from the launching intent. Bit 8 drops the task tabs and bit 0x10 drops the
	 * list-builder tab. Bits 4 and 0x20 hide the footer of arg 0, and the whole value is also
	 * passed to wantsVarButton.
	 */
	private int flags = 0;
	/**
	 * tabsReady is false while tabs are being rebuilt or reselected, so the tab callbacks ignore
	 * those changes. uiReady is false while arg rows are being filled, so ArgTextWatcher does not
	 * react to text set by code.
	 */
	boolean tabsReady = false;
	boolean uiReady = false;

	protected ImageView reselectButton;
	private ImageView newButton;
	private View bottomRow;
	protected EditText editText;
	private MacroEditView taskEditView;
	private TextView filterHeader;
	private LinearLayout filterLayout;
	ScrollView contentScroller;
	MyScrollView otherContentScroller;
	private LinearLayout contentLayout;
	ListView listBuilder;
	private View otherContent;
	DragDropHelper dragDropHelper;

	private CheckBox blockCheckBox;
	private EditText matchEdit;
	private Spinner filterSpinner;
	/**
	 * Position of the tab now shown. currentElement, getScrollPos and onSaveInstanceState all go
	 * by it.
	 */
	private int currentPos = 0;
	/**
	 * Created only outside beginner mode, so every use checks for null first. geomContainer is the
	 * label row with the help button, placed above it.
	 */
	private GeomEditView geomEdit = null;

	private ViewGroup geomContainer = null;

	/**
	 * The element being edited. currentElement() returns its link instead while the link tab is
	 * shown, and the arg rows always reflect currentElement().
	 */
	ElementData element;
	Scene scene;
	/**
	 * Name at launch, so that validateUI lets an element keep its own name under the
	 * duplicate-name check.
	 */
	private String originalName;

	/**
	 * pendingTab is set in onTabUnselected to the tab being left, and previousTab holds its
	 * earlier value. onTabSelected reads pendingTab to decide what to validate.
	 */
	private int pendingTab = 0;
	private int previousTab = 0;

	public SceneEditElement() {
	}

	/**
	 * Each tab gets this activity as its listener, and its title is filled from its position
	 * through updateTabTitle.
	 */
	private void addTab(ActionBar actionBar, int tabPos) {
		actionBar.addTab( actionBar.newTab().setTabListener(this) );
		updateTabTitle(tabPos);
	}

	/**
	 * Opens ActionEdit for one list-builder item's action. The scene name, entries and the
	 * variables of the ItemSelected event are passed along. The result arrives as
	 * REQUEST_ACTION_EDIT and goes to the item at editor.argIndex, which ListBuilderCallback sets
	 * before calling here.
	 */
	static void startActionEdit(SceneEditElement editor, int actionCode, TaskAction action) {
		Intent intent = new Intent(editor, ActionEdit.class);
		intent.putExtra("raf", RunMode.None.toString());
		intent.putExtra("actioncode", actionCode);
		intent.putExtra("noa", 1);
		ProfileStore store = ProfileStore.getEditStore(editor);
		intent.putExtra("sc", editor.scene.getName());
		intent.putStringArrayListExtra("el", editor.scene.getEntries());
		VariableStore.addVariableNames(editor, store, null, intent, editor.element.getEventVariables(ElementEvent.ItemSelected));
		if (action != null) {
			// plugin actions must still be known
			if (action.getCode() >= 1000 && !CodeNames.isPluginInstalled(CodeType.Action, action.getCode())) {
				Utils.showError(editor, 521, new Object[0]);
				return;
			}
			// With no existing action, no "aci" extra is sent.
			intent.putExtra("aci", action.pack(0).toBundle());
		}
		editor.startActivityForResult(intent, REQUEST_ACTION_EDIT);
	}

	/**
	 * For element types accepted by ElementData.hasOffsetArg, arg 3 is shown 100 lower than the slider value.
	 * For example, a value of 150 displays as 50. Both the slider handler and updateArgs go
	 * through here so the two always agree.
	 */
	private static int adjustSliderValue(ElementData element, int argNo, int progress) {
		if (ElementData.hasOffsetArg(element.getType()) && argNo == 3) 
			progress -= 100;
		return progress;
	}

	/**
	 * Spinner 1's selected position is used directly as a ContentMode ordinal, so the spinner's
	 * choices must follow the enum's order.
	 */
	private ContentMode getArgSubMode() {
		return ContentMode.values()[getSpinnerIndex(1)];
	}

	/**
	 * For properties the subtitle is the scene's name, and for every other type it is the
	 * element's name.
	 */
	private void updateSubtitle() {
		getActionBar().setSubtitle(element.getType() == ElementType.PROPERTIES ? scene.getName() : element.getName());
	}

	/**
	 * The list is resized and shown only when it is actually displayed: on the list-builder tab,
	 * or on the scene tab while the fill type is Manual. It is hidden when it has no items.
	 */
	private void updateListBuilder() {
		if (element.isListBuilder() && (isListBuilderTab(currentPos) || (isSceneTab(currentPos) && (getFillType() == FillType.Manual)))) {
			Utils.setListHeight(listBuilder, Utils.dpToPx(55));
			listBuilder.setVisibility(element.asListBuilder().getItemCount() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	private void saveTask(int tabPos) {
		Task task = taskEditView.getTask();
		
		// A positive task.getActionCount() keeps the edited task and stores its id. Otherwise the task is
		// released and -1 is stored for the arg. A previously linked task with a different id is
		// released so it is not left orphaned.
		final int argNo = getArgIndex(tabPos);
		int taskId;
		if (task.getActionCount() > 0) {
			taskEditView.finishEdit(-1);  // no parent
			taskId = taskEditView.getTaskId();
		} else {
			// no top action
			releaseTask(task.getId());
			taskId = -1;
		}
		// release previous task
		int oldTaskId = element.getTaskId(argNo);
		if (oldTaskId != -1 && taskId != oldTaskId)
			releaseTask(oldTaskId);
		element.setTaskId(argNo, taskId);
	}
	
	/**
	 * Releases only when Scene.isReservedTask rejects the id and the store holds a task for it whose
	 * hasName() is false.
	 */
	private void releaseTask(int taskId) {
		if (!Scene.isReservedTask(taskId)) {
			ProfileStore projectStore = ProfileStore.getInstance(this);
			if (projectStore.getTask(taskId) != null && !projectStore.getTask(taskId).hasName())
				projectStore.deleteTask(taskId);
		}
	}

	/**
	 * The reselect button exists only for task tabs.
	 */
	private void updateTopButton(int pos) {
		reselectButton.setVisibility(isTaskTab(pos) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Tab building, getArgIndex and updateTabTitle all count tabs through this method, so any
	 * change here shifts how tab positions map to args in all three together.
	 */
	private boolean isArgVisible(int argIndex) {
		boolean visible = true;
		
		// For properties, three events depend on other settings. The Key tab is hidden for
		// overlays. The IconClick tab needs an activity that shows a title icon. The ItemSelected
		// tab needs an activity with at least one menu item.
		if (element.isProperties()) {
			TaskArgs props = element.asProperties();
			if (argIndex == element.getEventIndex(ElementEvent.Key) && props.isOverlay())
				visible = false;

			if (argIndex == element.getEventIndex(ElementEvent.IconClick) && (!props.isActivity() || !props.showsTitleIcon()))
				visible = false;

			if (argIndex == element.getEventIndex(ElementEvent.ItemSelected) && (!props.isActivity() || props.getMenuItems().length() == 0))
				visible = false;
		}

		// only show stroke width slider if style of stroke is not scroll
		if (visible && element.getType() == ElementType.TEXT && argIndex == element.getEventIndex(ElementEvent.Stroke))
			visible = ((TextElement)element).getScroll() != TextScroll.Scroll;
		
		// An event bound to a reserved task gets no tab of its own, whatever the rules above
		// decided.
		if (visible && element.hasTask(argIndex) && Scene.isReservedTask(element.getTaskId(argIndex))) visible = false;
		
		return visible;
	}
	
	private int getArgIndex(int tabIndex) {
		// skip the scene, list-builder and link tabs, then count visible args

		int leadingTabs = 1;

		// These counts must match the order used in rebuildTabs, where the scene tab comes first,
		// then the list-builder tab, then the link tab.
		if (element.hasLink()) leadingTabs++;
		if (hasListBuilderTab()) leadingTabs++;

		int argIndex = tabIndex - leadingTabs;

		int argNo = 0;
		// The loop decrements argIndex only for visible args, because the short-circuit skips the
		// decrement when isArgVisible is false, and it stops at the visible arg that takes it
		// below zero. For example, with two leading tabs and tabIndex 3, argIndex starts at 1: arg
		// 0 is visible (1 to 0), arg 1 is hidden and skipped, and arg 2 is visible (0 to -1), so 2
		// is returned. If the tab lies past the last visible arg, element.getEventCount() is returned.
		for (; argNo < element.getEventCount() && (!isArgVisible(argNo) || --argIndex >= 0); argNo++);
		return argNo;
	}


	private void setupArgViews () {
		// This stays false until updateArgs(-1) below finishes, so the arg 7 watcher ignores the
		// text the rows are filled with.
		uiReady = false;

		buildArgLayouts(ARG_ROWS, 0xfff);

		for (int i = 0; i < ARG_ROWS; i++) {
			plusButtons[i].setOnClickListener(this);
			minusButtons[i].setOnClickListener(this);
			icons[i].setOnClickListener(this);
			argTestButtons[i].setOnClickListener(this);
			argCheckBoxes[i].setOnClickListener(this);
		}
		// Only rows 1, 2 and 4 get click listeners on their reset buttons.
		resetButtons[1].setOnClickListener(this);
		resetButtons[2].setOnClickListener(this);
		resetButtons[4].setOnClickListener(this);

		if (element.isProperties()) {
			// Only properties get the watcher, which rebuilds the tabs as the menu item text
			// changes.
			argEdits[7].addTextChangedListener(new ArgTextWatcher(this));
		}

		varButtons[1].setOnClickListener(this);

		updateTopButton(0);
		updateHelpButton(0);

		// Both views are inserted at index 1. The help label goes in second, so it sits above the
		// geometry editor, which is pushed down to index 2.
		if (!isBeginner()) {
			LinearLayout parent = (LinearLayout)findViewById(R.id.arg_container);

			LinearLayout helpLayout = (LinearLayout)LayoutInflater.
									  from(this).
									  inflate(R.layout.arg_label_with_help, null);

			TextView labelView = (TextView)helpLayout.findViewById(R.id.label);
			ImageView helpButton = (ImageView)helpLayout.findViewById(R.id.button_help);
			labelView.setText(StringResources.getString(this, 1052));

			if (currentElement().isProperties())
				helpButton.setVisibility(View.GONE);
			else
				helpButton.setOnClickListener(new HelpClickListener(this));


			geomEdit = new GeomEditView(this);

			// Properties edit the scene's size without a position. Other elements take their full
			// geometry from currentElement().
			if (element.isProperties()) {
				geomEdit.setGeomFromScene(scene);
				geomEdit.setWantPosition(false);
			} else {
				geomEdit.setGeomFromElement(currentElement());
			}
			// Both the shown orientation and the initial one come from the scene, which onCreate
			// set to the device's current orientation.
			geomEdit.setUIFromOri(scene.getOrientation());
			geomEdit.setInitOri(scene.getOrientation());
			
			float pixLeft = getResources().getDimension(R.dimen.args_edit_padding_left);
			float pixRight = getResources().getDimension(R.dimen.args_edit_padding_right);
			geomEdit.setPadding((int)pixLeft, 0, (int)pixRight, 0);

			parent.addView(geomEdit, 1);
			parent.addView(helpLayout, 1);

			geomContainer = helpLayout;
		}
		
		
		// On the link tab this is the linked element, so the bound flags are computed for that
		// element's args.
		ElementData element = currentElement();

		// An arg counts as bound only if it is numeric (KIND_INT), isBindable(i) holds, and its current value
		// satisfies isVariable().
		for (int argIndex = 0; argIndex < element.getValueCount(); argIndex++)
			argIsVariable[argIndex] = element.getArgKind(argIndex) == ElementData.KIND_INT && element.isBindable(argIndex)
							   && element.getIntArg(argIndex).isVariable();

		// A full refresh draws every row and sets uiReady at its end.
		updateArgs(-1);

		super.setSpinnerListener(this, ARG_ROWS);
	}

	/**
	 * tabsReady is false while tabs are removed and re-added, so the tab callbacks ignore the
	 * selection events this triggers. Tab 0 is always the scene tab, and the list-builder tab,
	 * when present, is at LIST_BUILDER_TAB_POSITION. The link tab follows at 1 or 2, which matches
	 * isLinkTab. Flag 8 suppresses all task tabs.
	 */
	final void rebuildTabs() {
		tabsReady = false;
		ActionBar actionBar = getActionBar();
		if (actionBar.getNavigationItemCount() > 0)
			actionBar.removeAllTabs();

		int tabIndex = 0;
		addTab(actionBar, tabIndex++);

		if (hasListBuilderTab()) {
			addTab(actionBar, tabIndex++);
		}

		if (element.hasLink())
			addTab(actionBar, tabIndex++);

		boolean wantTaskTabs = (flags & 8) == 0;
			
		if (wantTaskTabs)
			for (int argNo = 0; argNo < element.getEventCount(); argNo++)
				if (isArgVisible(argNo))
					addTab(actionBar, tabIndex++);

		// The selection is restored while tabsReady is still false, so onTabSelected does not
		// validate or save anything for it.
		actionBar.setSelectedNavigationItem(currentPos);
		tabsReady = true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is inflated by the superclass, which also provides the arg row arrays used
		// throughout.
		super.onCreateWithLayout(savedInstanceState, R.layout.scene_edit_element);

		ActionBar actionBar = getActionBar();

		ActionBarUtil.setup(this, true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		dragDropHelper = new DragDropHelper();

		Bundle elBundle = null, scBundle = null;
		Bundle taskBundle = null;

		int startTab = 0;
		int argPos = 0;


		// Saved state takes priority. The intent is read only when no element bundle came from
		// saved state.
		if (savedInstanceState != null) {
			elBundle = savedInstanceState.getBundle(STATE_BUNDLE_ELEMENT);
			scBundle = savedInstanceState.getBundle(STATE_BUNDLE_SCENE);

			flags = savedInstanceState.getInt(STATE_BUNDLE_FLAGS, 0);
			startTab = savedInstanceState.getInt(STATE_BUNDLE_TAB);
			argPos = savedInstanceState.getInt(STATE_BUNDLE_POS);
			if (savedInstanceState.containsKey(STATE_BUNDLE_TASK))
				taskBundle = savedInstanceState.getBundle(STATE_BUNDLE_TASK);
			// a task tab is built as the shown tab, so its unsaved task is restored below
			if (taskBundle != null)
				currentPos = startTab;
		}

		// On first launch the intent extras use the same keys as the saved state.
		if (elBundle == null && getIntent() != null) {
			Intent intent = getIntent();
			elBundle = intent.getBundleExtra(STATE_BUNDLE_ELEMENT);
			scBundle = intent.getBundleExtra(STATE_BUNDLE_SCENE);
			flags = intent.getIntExtra(STATE_BUNDLE_FLAGS, 0);
			startTab = intent.getIntExtra(STATE_BUNDLE_TAB, 0);
			argPos = intent.getIntExtra(STATE_BUNDLE_POS, 0);
		}

		// Without an element or scene bundle, finish() is called and an error is logged.
		if (elBundle == null) {
			Logger.error("EE", "no element bundle");
			finish();
		} else {
			element = ElementData.fromData( new BundleReader(elBundle) );
		}

		if (scBundle == null) {
			Logger.error("EE", "no element bundle");
			finish();
		} else {
			scene = new Scene( new BundleReader(scBundle) );
			// The scene's orientation is replaced with the device's current one, so the geometry
			// editor opens on the orientation in use.
			scene.setOrientation(getResources().getConfiguration().orientation);
		}

		originalName = element.getName();

		if (element.getType() == ElementType.PROPERTIES)
			actionBar.setTitle(StringResources.getString(this, R.string.button_label_properties));
		else
			actionBar.setTitle(StringResources.getString(this, 1141));
	
		listBuilder = (ListView) findViewById(R.id.list_builder);
		listBuilder.setCacheColorHint(0);

		bottomRow = findViewById(R.id.bottom_row_buttons);
		otherContent = findViewById(R.id.other_content_container);

		listBuilder.setOnTouchListener(new ListTouchListener(this));

		// Only list builders get an adapter. Taps on an item's image or action come back through
		// ListBuilderCallback.
		if (element.isListBuilder()) {
			listBuilder.setAdapter(element.asListBuilder().createAdapter(this, dragDropHelper, AdapterMode.Build, null));
			((ListAdapter)listBuilder.getAdapter()).setListener(new ListBuilderCallback(this));
		}

		contentLayout = (LinearLayout)findViewById(R.id.content_layout);
		contentScroller = (ScrollView)findViewById(R.id.content_scroller);
		otherContentScroller = (MyScrollView)findViewById(R.id.other_content_scroller);
		
		setupTouch(contentScroller);

		taskEditView = (MacroEditView)findViewById(R.id.task_edit_view);
		taskEditView.setVisibility(View.INVISIBLE);

		filterHeader = (TextView)findViewById(R.id.filter_header_text);
		filterHeader.setVisibility(View.INVISIBLE);
		filterHeader.setText(StringResources.getString(this, 1040));

		filterLayout = (LinearLayout)findViewById(R.id.event_filter_layout);
		filterLayout.setVisibility(View.INVISIBLE);

		reselectButton = (ImageView)findViewById(R.id.button_reselect);
		reselectButton.setOnClickListener(this);
		Utils.setHelp(this, reselectButton, 136, true);

		newButton = (ImageView)findViewById(R.id.button_list_builder_new);
		newButton.setOnClickListener(this);
		Utils.setHelp(this, newButton, 1577, true);

		// Order matters here. setupArgViews needs the views found above, and
		// updateFooterVisibility ends by calling rebuildTabs, which creates the tabs for the first
		// time.
		setupArgViews();
		updateFooterVisibility();
		updateListBuilder();

		// Only on recreation is the saved tab shown straight away, together with any unsaved task
		// restored from the bundle.
		if (savedInstanceState != null) {
			Task task = (taskBundle == null) ? null : new Task( new BundleReader(taskBundle));
			showTab(currentPos, task);
		}

		dragDropHelper.init(listBuilder, newButton, false, null, null, otherContentScroller, this);
		dragDropHelper.attach(this, listBuilder);

		if (element != null) {
			if (element.holdsScene())
				AppUtil.showTip(this, 0,  6, 2);
		}

		updateSubtitle();

		// rebuildTabs has set tabsReady, so this selection runs onTabSelected and showTab like a
		// user tap would.
		if (startTab != 0)
			getActionBar().setSelectedNavigationItem(startTab);

		// A nonzero position reopens the editor where it was left. On a task tab it becomes the
		// top action of the task editor. Otherwise a scroll of the list or the arg rows is posted
		// 200 ms later, so it runs after onCreate has returned.
		if (argPos != 0) {
			final int tabPos = currentPos;
			if (isTaskTab(tabPos))
				taskEditView.setTopAction(argPos);
			else {
				Handler handler = new Handler();
				if (isListBuilderTab(tabPos))
					handler.postDelayed(new ListScrollRunnable(this, argPos), 200);
				else
					handler.postDelayed(new ArgScrollRunnable(this, argPos), 200);
			}
		}
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Properties get no type-specific help item. Other elements get one labelled with their
		// type name.
		if (element != null && !element.isProperties())
			menu.add(0, MENU_ITEM_HELP, 0, StringResources.getString(this, R.string.help) +
					 ": " + ElementData.getTypeName(getResources(), element.getType()));
		return super.addMenuItems(menu, 345, -1);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
		// Both are read once at the start, so each branch below works on the element shown and the
		// arg chosen before the sub-activity started.
		ElementData element = currentElement();
		final int argIndex = this.argIndex;

		// Task editor requests are handed over whatever their result code. All other requests are
		// acted on only with RESULT_OK.
		if (MacroEditView.isEditorRequest(requestCode)) {
			taskEditView.handleActivityResult(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK) {
			// A file path picked for the arg stored in argIndex.
			if (requestCode == 7) {
				String path = data.getExtras().getString("path");
				setPathArg(path, "f", false);
			} else if (requestCode == REQUEST_DOODLE_EDIT) {
				// The doodle editor returns a whole new element, which replaces the field, and row
				// 1 is redrawn from it.
				Bundle doodle = data.getBundleExtra("doodle");
				this.element = new DoodleElement( new BundleReader(doodle) );
				updateArgs(1);
			} else if (requestCode == 3) {
				// Request 3 is a crop. The cropped file becomes the image of the arg that started
				// it.
				element.getImageArg(this.argIndex).setFile(this.cropOutput.getPath());
				updateArgs(argIndex);
			} else if (requestCode == REQUEST_SCENE_EDIT) {
				// The returned scene replaces the arg, and the list items are refreshed from it
				// before the row is redrawn.
				Bundle sceneBundle = data.getBundleExtra("sc");
				Scene retScene = new Scene(new BundleReader(sceneBundle));
				element.setSceneArg(argIndex, retScene);
	
				element.asListBuilder().refreshItems();
				updateArgs(argIndex);
							
				// A scene returned from the sub-editor also resizes the element. For isPicker() elements
				// both width and height are taken from it, and for holdsScene() elements only the width.
				if (this.element.isPicker()) {
					element.setSizeFromScene(retScene);
					if (geomEdit != null) {
						geomEdit.setWidthFromScene(retScene);
						geomEdit.setHeightFromScene(retScene);
					}
				} else if (this.element.holdsScene()) {
					element.setWidthFromScene(retScene);
					if (geomEdit != null)
						geomEdit.setWidthFromScene(retScene);
				}

			} else if (requestCode == REQUEST_IMAGE_EDIT || requestCode == 4) {
				ArgImage image = ImageSelect.getResult(data);
				if (image == null)
					image = new ArgImage();

				if (requestCode == REQUEST_IMAGE_EDIT) {
					element.setImageArg(argIndex, image);
					updateArgs(argIndex);
					// For properties, changing an image arg can change which event tabs are
					// visible, so the tabs are rebuilt.
					if (this.element.isProperties())
						rebuildTabs();
				} else {
					element.asListBuilder().setItemImage(getPackageManager(), argIndex, image);
				}
			} else if (requestCode == REQUEST_ACTION_EDIT) {
				// With no action bundle in the result, an error is logged and the item keeps its
				// action.
				Bundle bundle = data.getBundleExtra("actisss");
				if (bundle == null) {
					Logger.error("EE", "oar: null action bundle");
				} else {
					TaskAction action = new TaskAction(new BundleReader(bundle));
					element.asListBuilder().setItemAction(ProfileStore.getEditStore(this), getPackageManager(), this.argIndex, action, true);
				}
			}
		}
	}

	/**
	 * Back goes through the full save path. If validation or saving the task fails, the activity
	 * stays open.
	 */
	@Override
	public void onBackPressed() {
		saveAndExit();
	}

	@Override
	public void onClick(View v) {
		ElementData element = currentElement();

		int id = v.getId();
		
		if (id == R.id.button_help) {
			showHelp();
		} else if (id == R.id.button_list_builder_new) {
			ListBuilderElement listElement = (ListBuilderElement)currentElement();
			listElement.addItem();
			if (listElement.isPicker() && listElement.getSelectedCount() == 0)
				listElement.select(0);
			listElement.refreshItems();

			updateListBuilder();
			contentScroller.fullScroll(View.FOCUS_DOWN);
			updateTabTitle(LIST_BUILDER_TAB_POSITION); 

		} else if (id == R.id.button_reselect) {
			// The task is saved first. Only when that succeeds is the editor cleared, which lets a
			// different task be chosen.
			if (taskEditView.save(!taskEditView.getTask().hasName()))
				taskEditView.setTask(null, -1);
		} else {
			// All other views are matched by identity against each row's buttons. Handlers that
			// open a dialog or picker store the row in argIndex first, because their result
			// callbacks read it from there.
			for (int argIndex = 0; argIndex < element.getValueCount(); argIndex++) {
				if (v == this.chooseButtons[argIndex]) {
					element = currentElement();
					String fileType = element.getArgSubType(argIndex);
					// A fill element's source arg opens a choice list whose chosen label goes into
					// the text through ListSelectCallback.
					if (element.hasFillType() && argIndex == element.getFillSettings().getSourceArg()) {
						ChoiceDialogBuilder.create(this, new ListSelectCallback(this, argIndex), 1889)
							.setItems(ArgListAdapter.getSourceLabels(getResources())).show(this);
					} else if (element.hasContentMode() && argIndex == 2 && getArgSubMode() == ContentMode.File) {
						this.argIndex = argIndex;
						showFilePicker(argIndex, FileKind.File, null);
					} else if (fileType.equals("col")) {
						this.argIndex = argIndex;
						// The colour dialog starts from the colour now in the text box, and
						// ColorPickCallback writes the picked colour back into the same row.
						ColorDialog.create(this, new ColorPickCallback(this),
									  ColorUtil.parse(Utils.getText(argEdits[this.argIndex]))).show(this);
					} else if (fileType.equals("font")) {
						this.argIndex = argIndex;
						showFilePicker(argIndex, FileKind.File, ".ttf");
					}
				} else if (v == this.argCheckBoxes[argIndex]) {
					// Checking arg 3 while the content mode is anything other than Direct shows a
					// tip.
					if (element.hasContentMode() && argIndex == 3) {
						if (argCheckBoxes[argIndex].isChecked() && getArgSubMode() != ContentMode.Direct) {
							AppUtil.showTip(this, 1, 1105, 1);
						}
					}
				} else if (v == this.varButtons[argIndex]) {
					this.argIndex = argIndex;
					VariableStore.prepareInsert(argEdits[argIndex]);

					// Image args and colour strings open the variable dialog with string 1643 and
					// false. All other args use string 891 and true.
					if (element.getArgKind(argIndex) == ElementData.KIND_IMAGE) {
						showVariableDialog(1643, false, element, null);
					} else {
						if (element.getArgSubType(argIndex).equals("col"))
							showVariableDialog(1643, false, element, null);
						else
							showVariableDialog(891, true, element, null);
					}
				} else if (v == this.resetButtons[argIndex]) {
					// The reset button swaps the arg between its states. The row is redrawn before
					// applyLookupText receives the value toggleArg returned.
					String value = toggleArg(element, argIndex);

					updateArgs(argIndex);
					applyLookupText(element, argIndex, value);
				} else if (v == this.plusButtons[argIndex]) {
					// The listener is called directly with fromUser set to true, so the value text
					// and any dependent rows update just as for a drag.
					argSeekBars[argIndex].incrementProgressBy(1);
					onProgressChanged(argSeekBars[argIndex],
									  argSeekBars[argIndex].getProgress(), true);
				} else if (v == this.minusButtons[argIndex]) {
					argSeekBars[argIndex].incrementProgressBy(-1);
					onProgressChanged(argSeekBars[argIndex],
									  argSeekBars[argIndex].getProgress(), true);
				} else if (v == this.argTestButtons[argIndex]) {
					// Starts a crop of the arg's current image. The result comes back as request
					// 3.
					this.argIndex = argIndex;
					ArgImage image = element.getImageArg(argIndex);
					startCrop(image.getUri(this));
				} else if (v == this.icons[argIndex]) {
					// Doodle arg 1 opens the doodle editor. Other image args open ImageSelect, and
					// scene args open the scene editor.
					if (element.isType(ElementType.DOODLE) && argIndex == 1)
						startActivityForResult(DoodleEdit.createIntent(this, (DoodleElement) element), REQUEST_DOODLE_EDIT);
					else if (element.getArgKind(argIndex) == ElementData.KIND_IMAGE) {
						this.argIndex = argIndex;
						startActivityForResult(ImageSelect.getIntent(this, 511), REQUEST_IMAGE_EDIT);
					} else if (element.getArgKind(argIndex) == ElementData.KIND_SCENE) {
						openSceneEdit(argIndex, element.getSceneArg(argIndex), 13);  
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// All views and the edited data are dropped here. The Runnables and Handlers below check
		// their fields for null before use.
		if (dragDropHelper != null) {
			dragDropHelper.destroy();
			dragDropHelper = null;
		}
		reselectButton = null;
		newButton = null;
		bottomRow = null;
		editText = null;

		if (taskEditView != null) {
			taskEditView.destroy();
			taskEditView = null;
		}

		filterHeader = null;
		filterLayout = null;
		contentScroller = null;
		otherContentScroller = null;
		contentLayout = null;
		listBuilder = null;
		otherContent = null;
		blockCheckBox = null;
		matchEdit = null;
		filterSpinner = null;
		geomEdit = null;

		geomContainer = null;

		element = null;
		scene = null;
	}

	@Override
	public void onItemSelected(AdapterView av, View v, int position, long id) {
		ElementData element = currentElement();

		// For shapes, the stroke spinner changes the label and footer of rows 2 and 3.
		if (element.isShape()) {
			updateArgs(2);
			updateArgs(3);
		} else if (element.isProperties()) {
			// Only spinner 0 of properties sets the display mode, and the args that depend on it
			// are redrawn. Any properties spinner rebuilds the tabs.
			if (av.equals(spinners[0])) {
				TaskArgs props = element.asProperties();
				props.setDisplayMode(position);
				
				for (int i: TaskArgs.getDisplayDependentArgs())
					updateArgs(i);
			}
			rebuildTabs();
		} else if (element.hasFillType()) {
			ElementArgSet fillSettings = element.getFillSettings();
			// Changing the fill type can add or remove the list-builder tab, so
			// updateFooterVisibility, which rebuilds the tabs, runs before the variable row is
			// redrawn.
			if (av.equals(spinners[fillSettings.getFillTypeArg()])) {
				fillSettings.setFillType(FillType.values()[position]);

				updateFooterVisibility();
				updateArgs(fillSettings.getVariableArg());
			} else if (av.equals(spinners[3])) {
				element.getPicker().setPickMode(ArgPicker.values()[position]);
			}
		} else if (element.hasContentMode()) {
			// The Direct and File content modes tick arg 3 and all other modes untick it. Row 2 is
			// then redrawn, since its kind and line count depend on the mode.
			switch (getArgSubMode()) {
			case Direct:
			case File:
				argCheckBoxes[3].setChecked(true);
				break;
			default:
				argCheckBoxes[3].setChecked(false);
				break;
			}
			updateArgs(2);

		} else if (element.getType() == ElementType.TEXT && av.equals(spinners[7])) {
			// scroll style spinner affects slider 
			((TextElement)this.element).setScroll(TextScroll.values()[position]);
			rebuildTabs();
					
		}
	}

	@Override
	public void onNothingSelected(AdapterView av) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		switch (item.getItemId()) {
		case android.R.id.home:
			saveAndExit();
			processed = true;
			break;
		case MENU_ITEM_CANCEL:
			finish();
			processed = true;
			break;
		case MENU_ITEM_HELP:
			showHelp();
			processed = true;
			break;

		default:
			processed = false;
			break;
		}
		if (!processed) {
			// Items not handled above go to the shared help handling, with a help page chosen by
			// whether properties are being edited.
			String helpFile = element.isProperties() ? "activity_scenepropertiesedit.html" : "activity_elementedit.html";
			processed = onHelpItem(item, null, helpFile);
		}
		return processed;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		ElementData element = currentElement();

		if (fromUser) {
			seekBar.requestFocus();

			// The moved bar is found by identity, and the loop returns after the first match.
			for (int i = 0; i < element.getValueCount(); i++) {
				if (seekBar.equals(argSeekBars[i])) {
					// slider progress is relative to the arg minimum

					int sp = seekBar.getProgress();
					int min = currentElement().getMin(i);
					// An unbounded minimum means the bar shows the value itself. Otherwise the
					// value is progress plus min. For example, with min 0 and progress 150 on an
					// offset-arg element's arg 3, the label reads 150 - 100 = 50.
					int value = min > Integer.MIN_VALUE ? sp + min : sp;

					value = adjustSliderValue(element, i, value);
					argValueViews[i].setText(Integer.toString(value));
					// For shapes, sliders 4 and 6 control whether rows 5 and 7 show their footers.
					if (element.isShape()) {
						if (i == 4)
							updateArgs(5);
						else if (i == 6)
							updateArgs(7);
					} else if (element.isType(ElementType.DOODLE)) {
						// The doodle's alpha is set from the raw progress, and row 1 is redrawn so
						// its icon is drawn at that alpha.
						if (i == 2) {
							((DoodleElement)element).setAlpha(progress);
							updateArgs(1);
						}
					} else if (element.isType(ElementType.TEXTEDIT)) {
						// For a TEXTEDIT element, arg 8 is stored immediately as progress plus its
						// minimum, so the redrawn row can show its at-maximum label.
						if (i == 8) {
							element.setArg(8, progress + element.getMin(8));
							updateArgs(8);
						}
					} else if (element.isType(ElementType.IMAGE)) {
						if (i == 2) {
							((ImageElement)element).setAlpha(progress);
							updateArgs(1);
						}
					}
					return;
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBundle(STATE_BUNDLE_ELEMENT, element.pack(0).toBundle());
		outState.putBundle(STATE_BUNDLE_SCENE, scene.pack(0).toBundle());
		outState.putInt(STATE_BUNDLE_FLAGS, flags);
		outState.putInt(STATE_BUNDLE_TAB, currentPos);
		// The position saved depends on the tab, as chosen by getScrollPos.
		outState.putInt(STATE_BUNDLE_POS, getScrollPos());

		// The unsaved task is kept only for a task tab. Otherwise the key is stored with a null
		// bundle, which onCreate reads back as no task.
		if (isTaskTab(currentPos))
			outState.putBundle(STATE_BUNDLE_TASK, taskEditView.getTask().pack(0).toBundle());
		else
			outState.putBundle(STATE_BUNDLE_TASK, null);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	final String updateTabTitle(int tabPos) {
		String title;
		// Event tabs take their label from the element's event label list, indexed through
		// getArgIndex.
		if (isSceneTab(tabPos)) {
			title = StringResources.getString(this, 1745);
		} else if (isLinkTab(tabPos)) {
			title = StringResources.getString(this, 326);
		} else if (isListBuilderTab(tabPos)) {
			title = element.getListTitle(getResources()); // tab title for the list-builder tab
		} else
			title = StringResources.getString(this, element.getEventLabels()[getArgIndex(tabPos)]);

		ActionBar actionBar = getActionBar();
		// On a properties editor with fewer than three tabs, a title shorter than three characters
		// on tab 0 is padded with five spaces on each side. A two-character title becomes twelve
		// characters wide.
		if (element.isProperties() && actionBar.getNavigationItemCount() < 3 && tabPos == 0 && title.length() < 3)
			title = "     " + title + "     ";
		actionBar.getTabAt(tabPos).setText(title);
		return title;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * The geometry editor's fields are read first and then written into the scene or the element.
	 */
	private void updateGeometry() {
		if (geomEdit != null) {
			geomEdit.readGeometry();
			if (element.isProperties())
				geomEdit.setSceneGeometry(scene);
			else
				geomEdit.setElementGeometry(element);
		}
	}

	private boolean saveAndExit() {
		boolean proceed = false;

		// On a task tab only the filter and the task are saved. Tab 0's values were already stored
		// when it was left.
		if (isTaskTab(currentPos)) {
			saveFilterValues(currentPos);

			if (taskEditView.save(!taskEditView.getTask().hasName())) {
				saveTask(currentPos);
				proceed = true;
			}
		} else {
			proceed = validateUI();
			if (proceed)
				readUIValues();
		}

		if (proceed) {
			updateGeometry();

			Intent i = new Intent();

			// some corrections
			if (element.isPicker()) {
				PickerElement picker = (PickerElement)element;
				if (picker.getItemCount() > 0
					&& picker.getSelectedCount() == 0) picker.select(0);
			} else if (element.isProperties()) {
				if (geomEdit != null) {
					// For properties, the portrait and landscape sizes are returned separately as
					// "gm", next to the element.
					i.putExtra("gm", Scene.makeGeometry(geomEdit.getWidth(Orientation.Port),
											 geomEdit.getHeight(Orientation.Port),
											 geomEdit.getWidth(Orientation.Land),
											 geomEdit.getHeight(Orientation.Land)));
				}
			} else if (element.getType() == ElementType.PICKER) {
				// Reached only when neither earlier branch applied. Widths under 40 are raised to
				// 40 in each orientation.
				for (Orientation o: Orientation.values()) {
					if (element.getWidth(o) < 40)
						element.setWidth(o, 40);
				}
			}
			i.putExtra("el", element.pack(0).toBundle());
			setResult(RESULT_OK, i);

			// The static cache outlives this activity and is keyed by scene.getName(). It keeps the
			// element title, tab and scroll position for a later editor, and a later save for the
			// same key replaces the entry.
			final String cacheKey = scene.getName();
			final String title = element.getName();
			final int currentTab = currentPos;
			final int scrollPos = getScrollPos();
			// The state cached is the element name, the tab and the scroll position at the moment
			// of saving.
			if (resultCache == null)
				resultCache = new HashMap<String, CachedEditState>();
			CachedEditState cachedState = new CachedEditState(this);
			cachedState.elementName = title;
			cachedState.tab = currentTab;
			cachedState.position = scrollPos;
			resultCache.put(cacheKey, cachedState);

			finish();
		}

		return proceed;
	}

	/**
	 * Returns null when nothing has been saved under that scene name.
	 */
	static public CachedEditState getCachedResult(String element) {
		if (resultCache == null || !resultCache.containsKey(element))
			return null;
		return resultCache.get(element);
	}

	/**
	 * Every position past the leading tabs counts as a task tab, but only if the element has
	 * events.
	 */
	private boolean isTaskTab(int tabIndex) {
		return !isSceneTab(tabIndex) && !isListBuilderTab(tabIndex) && !isLinkTab(tabIndex)
			   && element.getEventCount() > 0;
	}

	/**
	 * Flag 0x10 disables the list-builder tab. It is also dropped for list elements that are not
	 * filled manually, and for properties elements whose isActivity() is false.
	 */
	private boolean hasListBuilderTab() {
		boolean hasListBuilderTab = (flags & 0x10) == 0
							 && element.isListBuilder();
		if (hasListBuilderTab && element != null) {
			if (element.hasFillType()
				&& element.getFillSettings().getFillType() != FillType.Manual) hasListBuilderTab = false;
			if (element.isProperties() && !element.asProperties().isActivity())
				hasListBuilderTab = false;
		}
		return hasListBuilderTab;
	}
	/**
	 * Tab 0 is always the scene tab.
	 */
	private static boolean isSceneTab(int tabIndex) {
		return tabIndex == 0;
	}

	/**
	 * The link tab reuses the arg rows for the linked element, so all row handling goes through
	 * this method rather than the field.
	 */
	final ElementData currentElement() {
		return isLinkTab(currentPos) ? element.getLink() : this.element;
	}

	private boolean isListBuilderTab(int tabIndex) {
		// the tab holding the list builder
		return hasListBuilderTab() ? (tabIndex == LIST_BUILDER_TAB_POSITION) : false;
	}

	/**
	 * The list views show only on the list-builder tab. The tabs are rebuilt because the fill type
	 * can change whether that tab exists.
	 */
	private void updateFooterVisibility() {
		boolean showOther = hasListBuilderTab() && currentPos == LIST_BUILDER_TAB_POSITION;
		int vis = (showOther ? View.VISIBLE : View.GONE);
		otherContent.setVisibility(vis);
		newButton.setVisibility(vis);
		bottomRow.setVisibility(vis);
		rebuildTabs();
	}

	/**
	 * The link tab sits at position 2 when a list-builder tab comes before it, and at position 1
	 * otherwise.
	 */
	private boolean isLinkTab(int tabIndex) {
		return element.hasLink() && (hasListBuilderTab() ? 2 : 1) == tabIndex;
	}

	/**
	 * Pass -1 to redraw every row, or an arg number to redraw that row only. Each view of a row
	 * starts as GONE and is shown only if the arg's kind calls for it.
	 */
	final void updateArgs(int argNo) {
		ElementData element = currentElement();
		int minArgNo;
		int maxArgNo;

		if (argNo == -1) {
			minArgNo = 0;
			maxArgNo = element.getValueCount();
		} else {
			minArgNo = argNo;
			maxArgNo = argNo + 1;
		}

		int i = minArgNo;

		for (; i < maxArgNo; i++) {
			boolean optional = false;
			int labelVis = View.GONE, inputVis = View.GONE, valueVis = View.GONE,
				varButtonVis = View.GONE, sliderVis = View.GONE, spinnerVis = View.GONE,
				pickButtonVis = View.GONE, argButtonVis = View.GONE, iconVis = View.GONE,
				resetButtonVis = View.GONE, checkVis = View.GONE;

			String labelText = "";

			if (i < element.getValueCount()) {
				// For shapes, row 2 gets a different label when the stroke spinner is set to
				// anything other than None.
				labelText = element.isShape() && i == 2
								  && spinners[1].getSelectedItemPosition() != StrokeMode.None.ordinal()
								  ? StringResources.getString(this, 1909)

								  : element.getArgLabel(getResources(), i);

				labelVis = View.VISIBLE;

				switch (element.getArgKind(i)) {
					case ElementData.KIND_INT: {
							ArgItem arg = element.getIntArg(i);

							// An unset arg shows the element's default.
							int progress = arg.isSet() ? arg.getValue()
												   : element.getDefault(i);
							String[] choices = element.getChoices(getResources(), i);
							if (choices != null) {
								setupSpinner(i, choices, arg.getValue());
								spinnerVis = View.VISIBLE;
							} else {
								if (element.usesSlider(i)) {
									if (element.isBindable(i)
										&& (!isBeginner() || arg.isVariable()))
										resetButtonVis = View.VISIBLE;
									// A slider arg bound to a variable is shown as text instead of
									// a bar.
									if (argIsVariable[i]) {
										setItemText(arg, i);
										inputVis = View.VISIBLE;
									} else {
										valueVis = View.VISIBLE;
										// The value is clamped into the range, and the bar counts
										// from min. For example, with min 10, max 60 and value 75,
										// the value becomes 60, the bar max is 50 and the progress
										// is 50. For shapes, arg 4's maximum comes from the
										// element's width and height.
										int max = element.getMax(i), min = element.getMin(i);
										if (element.isShape() && i == 4)
											max = RangeUtil.maxBorder(element.getWidth(), element.getHeight());

										if (progress > max) progress = max;
										if (progress < min) progress = min;
										argSeekBars[i].setMax(min == Integer.MIN_VALUE ? max : max - min);
										int adjustedProgress = (min == Integer.MIN_VALUE ? progress : progress - min);
										argSeekBars[i].setProgress(adjustedProgress);

										adjustedProgress = adjustSliderValue(element, i, progress);

										// TEXTEDIT arg 8 at its maximum shows string 1266 instead
										// of a number.
										String strVal = element.isType(ElementType.TEXTEDIT) && i == 8
														&& adjustedProgress == element.getMax(8) ? StringResources.getString(this, 1266) : Integer.toString(adjustedProgress);
										argValueViews[i].setText(strVal);

										sliderVis = View.VISIBLE;
									}
								} else {
									argEdits[i].setLines(1);
									String text = null;

									// A variable shows its name. An unset SLIDER shows 0 for arg 2
									// and 100 for arg 3.
									if (arg.isVariable())
										text = arg.getVariable();
									else if (arg.isSet())
										text = arg.getValueString();
									else if (element.isType(ElementType.SLIDER)) {
										if (i == 2)
											text = String.valueOf(0);
										else if (i == 3)
											text = String.valueOf(100);
									}

									if (element.acceptsVariables(i))
										varButtonVis = View.VISIBLE;

									if (text == null)
										argEdits[i].getText().clear();
									else
										argEdits[i].setText(text);
									argEdits[i].setHint(StringResources.getString(this, 303));
									SystemServices.setInputType(argEdits[i], InputType.TYPE_CLASS_NUMBER);
									inputVis = View.VISIBLE;
								}
							}
							break;
						}
					case ElementData.KIND_STRING: {
							// Arg 2 of a content-mode element is treated as a file path in File
							// mode and shown with 12 lines in Direct mode.
							boolean addFileChooser = element.hasContentMode() && i == 2;
							String subType;
							if (addFileChooser && getArgSubMode() == ContentMode.File)
								subType = "f";
							else
								subType = element.getArgSubType(i);

							String value = element.getStringArg(i).getValue();

							if (subType.equals("f"))
								pickButtonVis = View.VISIBLE;
							else if (subType.equals("col")) {
								// A one-character value for arg 3 of an IMAGE element is replaced
								// by the theme's text colour before it is shown.
								if (value.length() == 1 && element.getType() == ElementType.IMAGE && i == 3)
									value = ColorUtil.toString(ColorSource.getTextColor(this));
								pickButtonVis = View.VISIBLE;
								varButtonVis = View.VISIBLE;
							} else if (subType.equals("font")) {
								pickButtonVis = View.VISIBLE;
								varButtonVis = View.VISIBLE;
							}

							int inputType = (subType.equals("sename") ?
											 532481 : 524289);
							if (element.wantsVarButton(i, flags))
								varButtonVis = View.VISIBLE;


							optional = element.isOptional(i);
							int lines = (addFileChooser
										 && getArgSubMode() == ContentMode.Direct) ? 12 : element.getLines(i);
							if (lines > 1)
								inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
							SystemServices.setInputType(argEdits[i], inputType);
							super.setArgLines(i, lines);

							argEdits[i].setText(value);
							inputVis = View.VISIBLE;
							break;
						}
					case ElementData.KIND_BOOL: {
							ArgValue argValue = element.getBoolArg(i);
							argCheckBoxes[i].setChecked(argValue.isOn());
							checkVis = View.VISIBLE;
							break;
						}
					case ElementData.KIND_IMAGE: {
							if (this.element.isType(ElementType.IMAGE))
								resetButtonVis = View.VISIBLE;
							ArgImage argImage = element.getImageArg(i);

							// An image arg that setTextArg shows as text gets a variable button.
							// Otherwise its icon is drawn, at the element's alpha for doodles and
							// images.
							if (setTextArg(argImage, i)) {
								varButtonVis = View.VISIBLE;
								inputVis = View.VISIBLE;
							} else {
								iconVis = View.VISIBLE;

								boolean shown = element.isType(ElementType.DOODLE)
										? drawIconArgAlpha((ImageHolder) element, i, ((DoodleElement) element).getAlpha())
										: element.isType(ElementType.IMAGE)
												? drawIconArgAlpha((ImageHolder) element, i, ((ImageElement) element).getAlpha(this))
												: drawIconArg(element, i);
								// The extra button shows only for a file image that was drawn. If
								// the icon could not be drawn, the value view is shown instead.
								if (shown) {
									if (argImage.isFile())
										argButtonVis = View.VISIBLE;
								} else
									valueVis = View.VISIBLE;
							}
							break;
						}

					case ElementData.KIND_SCENE:
						// The row is filled from a snapshot of the scene arg. A holdsScene element
						// also shows a choose button.
						setupSceneArg(ProfileStore.getEditStore(this), i, element.getSceneArg(i).snapshot());
						iconVis = View.VISIBLE;
						if (element.holdsScene())
							pickButtonVis = View.VISIBLE;
						break;
					default:
						Logger.error("EE", "setUIFromEvent: bad arg type");
						break;
				}
				
			}
			
			int footerVis = View.GONE;

			// With flag 4, or with flag 0x20 on an element passing holdsScene(), only the footer of arg 0
			// is suppressed. Every other arg gets past this test through i != 0.
			if ( ((flags & 4) == 0 && ((flags & 0x20) == 0
								|| !this.element.holdsScene()))
				 || i != 0) {
				// Shape footers are hidden for the stroke colour when there is no stroke, and for
				// rows 5 and 7 while the slider above them is at 0.
				if (element.isShape()) {
					if (!((i == 3 && spinners[1].getSelectedItemPosition() == StrokeMode.None.ordinal())
						  || (i == 5 && argSeekBars[4].getProgress() == 0)
						  || (i == 7 && argSeekBars[6].getProgress() == 0)))
						footerVis = View.VISIBLE;
				} else if (element.hasFillType() && i == element.getFillSettings().getVariableArg()
					&& element.getFillSettings().getFillType() == FillType.Manual) {
					// no footer, var name doesn't matter when building list manually
				} else if (element.isProperties() && !element.asProperties().isActivity() && TaskArgs.isActivityArg(i)) {
					// no footer
				} else
					footerVis = View.VISIBLE;
			}

			if (inputVis == View.VISIBLE)
				argEdits[i].setHint(optional ? StringResources.getString(this, 303) : "");

			// Beginner mode hides reset buttons whatever was set above.
			if (isBeginner())
				resetButtonVis = View.GONE;

			labels[i].setText(labelText);
			resetButtons[i].setVisibility(resetButtonVis);
			chooseButtons[i].setVisibility(pickButtonVis);

			labels[i].setVisibility(labelVis);
			argEdits[i].setVisibility(inputVis);
			varButtons[i].setVisibility(varButtonVis);
			iconFrames[i].setVisibility(iconVis);
			argTestButtons[i].setVisibility(argButtonVis);
			argValueViews[i].setVisibility(valueVis);
			spinners[i].setVisibility(spinnerVis);
			argRows[i].setVisibility(footerVis);
			argSeekBars[i].setVisibility(sliderVis);
			plusButtons[i].setVisibility(sliderVis);
			minusButtons[i].setVisibility(sliderVis);
			argCheckBoxes[i].setVisibility(checkVis);

			updateArgVisibility(i);
		}

		// A full refresh (-1) also hides the footers of unused rows up to ARG_ROWS. Only a full
		// refresh marks the UI as ready.
		if (argNo == -1) {
			while (i < ARG_ROWS)
				argRows[i++].setVisibility(View.GONE);

			uiReady = true;
		}
	}

	private void readUIValues() {
		ElementData element = currentElement();

		for (int i = 0; i < element.getValueCount(); i++) {
			switch (element.getArgKind(i)) {
				case ElementData.KIND_INT: {
						// Integer.MAX_VALUE marks an arg already stored as a variable, so setArg
						// is skipped and the variable is not overwritten. Spinner args store the
						// selected position, and slider args store progress plus min.
						int value = 0;
						if (element.getChoices(getResources(), i) != null)
							value = spinners[i].getSelectedItemPosition();
						else {
							if (element.usesSlider(i)) {
								if (this.argIsVariable[i]) {
									storeValue(element, i);
									value = Integer.MAX_VALUE;
								} else {
									value = argSeekBars[i].getProgress();
									int min = element.getMin(i);
									if (min > Integer.MIN_VALUE)
										value += min;
								}
							} else {
								String text = Utils.getText(argEdits[i]);
								if (!(element.acceptsVariables(i) && VariableStore.containsVariable(text))) { 
									// Text without a variable is parsed, and empty text is stored
									// as 0.
									value = (text.length() == 0 ? 0 : Utils.parseInt(text));
								} else {
									element.getIntArg(i).setVariable(text);
									value = Integer.MAX_VALUE;
								}
							}
						}
						
						if (value != Integer.MAX_VALUE)
							element.setArg(i, value);

						break;
					}
				case ElementData.KIND_STRING:
					element.setArg(i, Utils.getText(argEdits[i]));
					break;
				case ElementData.KIND_BOOL: {
						element.setArg(i, argCheckBoxes[i].isChecked());
						break;
					}
				case ElementData.KIND_IMAGE:
					// Image args are written back by storeTextArg.
					storeTextArg(element, i);
					break;
				default:
					break;
			}
		}
	}

	private boolean validateUI() {
		ElementData element = currentElement();
		
		String argName, subType;
		// Checks stop at the first failing arg, show an error and return. Integer.MAX_VALUE marks
		// values that cannot be checked yet, such as variables and spinner choices, and these skip
		// the range test.
		Integer value = 0;

		for (int i = 0; i < element.getValueCount(); i++) {
			argName = Utils.getText(labels[i]) + " ";
			switch (element.getArgKind(i)) {
				case ElementData.KIND_INT:
					value = Integer.MAX_VALUE;
					if (element.usesSlider(i)) {
						if (this.argIsVariable[i]) {
							if (!checkTextArg(i, argName))
								return false;
						} else {
							value = argSeekBars[i].getProgress();
							int min = element.getMin(i);
							if (min > Integer.MIN_VALUE)
								value += min;
						}
					} else {
						if (element.getChoices(getResources(), i) != null) {
							// selection list arguments are okay
						} else {
							if (argEdits[i].length() == 0) {
								Utils.showError(this, 320, argName);
								return false;
							}
							String valueText = Utils.getText(argEdits[i]);
							// let through, will be tested when parsed at execution if contains variable
							if (!element.acceptsVariables(i) || !VariableStore.containsVariable(valueText)) {
								// Numeric text is parsed only when it cannot hold a variable. Text
								// with a variable is accepted here.
								Integer parsed = Utils.parseInt(valueText);
								if (parsed == null) {
									Utils.showErrorText(this, argName +
											":" + StringResources.getString(this, 1552), new Object[0]);
									return false;
								} else
									value = parsed;
							}
						}
					}

					if (value == Integer.MAX_VALUE) {
						// skip numerical tests
					} else {
						int argValue;
						int max, min;
						max = element.getMax(i);
						min = element.getMin(i);
						argValue = value;
						if (argValue < min)
							return Utils.showError(this, 1561, argName, min);
						if (argValue > max)
							return Utils.showError(this, 140, argName, max);
					}

					break;
				case ElementData.KIND_STRING:
					String s = Utils.getText(argEdits[i]);
					if (argEdits[i].length() == 0) {
						// An empty text arg is rejected only when isOptional(i) is false and its footer is
						// showing. Otherwise empty text passes without further checks.
						if (!element.isOptional(i) && argRows[i].getVisibility() == View.VISIBLE) {
							Utils.showError(this, 170, argName);
							return false;
						}
						break;
					}

					// A fill element's variable arg must be a valid variable name for the Var and
					// VarArray fill types. Any variables inside it must also be valid. Other
					// checks are skipped for this arg.
					if (element.hasFillType() && i == element.getFillSettings().getVariableArg()) {
						FillType fillType = getFillType();

						if (fillType == FillType.VarArray || fillType == FillType.Var) {
							if (!VariableStore.isValidName(s)) {
								Utils.showError(this, 1047, argName);
								return false;
							}
							if (VariableStore.containsVariable(s)
								&& !VariableStore.variablesValid(s)) {
								Utils.showError(this, 1785, argName);
								return false;
							}
						}
						break;
					}

					subType = element.getArgSubType(i);
					// The checks below depend on the arg's subtype. Colours may start with % when
					// their variables are valid, and element names must not clash with another
					// element of the scene.
					if (subType.equals("latlong")) {
						if (LatLongUtil.parse(s) == null) {
							Utils.showErrorText(this, StringResources.getString(this, 1119), argName, s);
							return false;
						}
					} else if (subType.equals("col")) {
						if (s.startsWith("%")) {
							if (!VariableStore.variablesValid(s)) {
								Utils.showError(this, 264, argName);
								return false;
							}
						} else if (!ColorUtil.isValid(s)) {
							Utils.showErrorText(this, StringResources.getString(this, 1441), argName);
							return false;
						}
					} else if (subType.equals("sename")) {
						if (!s.equals(originalName) && scene.getElement(s) != null) {
							Utils.showError(this, 1404, s);
							return false;
						}
					}
					break;
				case 2:
					break;
				case ElementData.KIND_BOOL:
					// nothing to test
					break;
				case ElementData.KIND_IMAGE:
					break;
				case 5:
				case ElementData.KIND_SCENE:
					break;
				default:
					Logger.error("EE", "validateUIValues: bad arg type");
					break;
			}
		}

		switch (element.getType()) {
			case SLIDER:
			case PICKER: {
					// Min, max and step are consecutive args: 2, 3 and 4 for a SLIDER, and 1, 2
					// and 3 for a PICKER. Equal values are rejected along with a max below min.
					int minIndex = element.getType() == ElementType.SLIDER ? 2 : 1;
					int maxIndex = minIndex + 1;
					int stepIndex = maxIndex + 1;
					Integer min = Utils.parseInt(Utils.getText(argEdits[minIndex]));
					Integer max = Utils.parseInt(Utils.getText(argEdits[maxIndex]));
					if (min != null && max != null && max <= min)
						return Utils.showError(this, 614, new Object[0]);

					Integer step = Utils.parseInt(Utils.getText(argEdits[stepIndex]));
					if (step != null) {
						argName = Utils.getText(labels[stepIndex]);
						if (step < min)
							return Utils.showError(this, 1561, argName, min);
						if (step > max)
							return Utils.showError(this, 140, argName, max);							
					}
				}
				break;
			case RECT:
			case OVAL:
				// With any stroke, the fill and stroke colour texts must differ.
				if (StrokeMode.values()
					[spinners[1].getSelectedItemPosition()] != StrokeMode.None) {
					String fillColour = Utils.getText(argEdits[2]);
					String strokeColour = Utils.getText(argEdits[3]);
					if (fillColour.equals(strokeColour)) {
						Utils.showError(this, 128, new Object[0]);
						return false;
					}
				}
				break;
			default:
				break;
		}



		return true;
	}

	private FillType getFillType() {
		FillType fillType;
		// Properties always count as Manual. For other elements the type is taken from spinner 1,
		// and a position outside the enum, such as -1 for no selection, logs a warning and gives
		// Manual.
		if (element.isProperties())
			fillType = FillType.Manual;
		else {
			element.getFillSettings().getFillTypeArg();
			int selectedItemPosition = spinners[1].getSelectedItemPosition();
			FillType[] fillTypes = FillType.values();
			if (selectedItemPosition >= 0 && selectedItemPosition < fillTypes.length)
				fillType = fillTypes[selectedItemPosition];
			else {
				Logger.warn("EE", "element " + element.getName() + ": argNo 1: bad fill type index: " + selectedItemPosition);
				fillType = FillType.Manual;
			}
		}
		return fillType;
	}

	private void showHelp() {
		HTMLView.launch(this, element.getHelpFile(), -1, HelpKind.Inform);
	}

	private int getScrollPos() {
		// Task tabs report the task list's scroll, the list-builder tab reports its own scroller,
		// and all other tabs report the arg scroller.
		int pos = currentPos;
		if (isTaskTab(pos))
			return taskEditView.getListScrollY();
		else if (isListBuilderTab(pos))
			return otherContentScroller.getScrollY();
		return contentScroller.getScrollY();
	}

	private void showTab(int tabPos, Task task) {
		// Set first, because currentElement() reads it, so on the link tab setupArgViews below
		// fills the rows from the linked element.
		currentPos = tabPos;

		int contentVis = View.INVISIBLE;
		int taskEditVis = View.INVISIBLE;
		int filterVis = View.GONE, otherVis = View.GONE;

		if (isTaskTab(tabPos)) {
			contentVis = View.INVISIBLE;
			taskEditVis = View.VISIBLE;

			int argIndex = getArgIndex(tabPos);

			taskEditView.setup(this, new ElementEditCallback(this, tabPos), 1412, 2);

			taskEditView.setRelevantVariableNames(element.getEventVariables(argIndex));
			taskEditView.setEditingSceneData(scene.getName(), scene.getEntries());

			int taskId = this.element.getTaskId(argIndex);
			// A task passed in, such as one restored from saved state, takes priority and its own
			// id is used. Without one, an unset id gets a new task. An id whose task is gone from
			// the edit store gives a warning and a new task.
			if (task == null) {
				if (taskId == -1) {
					task = ProfileStore.newTask();
				} else if (ProfileStore.getEditStore(this).getTask(taskId) == null) {
					Utils.showWarning(this, 984, new Object[0]);
					task = ProfileStore.newTask();
					// the new task is stored under an id of its own, not the dead one
					taskId = -1;
				}
			} else
				taskId = task.getId();

			taskEditView.setTask(task, taskId);

			int filterIndex = getArgIndex(tabPos);

			// The filter views are inflated again for each task tab. Their fields are assigned
			// here and read back by saveFilterValues when the tab is left.
			if (this.element.hasFilter(filterIndex)) {
				EventFilter eventFilter = this.element.getFilter(filterIndex);
				Class eventFilterClass = eventFilter.getClass();
				filterLayout.removeAllViews();

				LayoutInflater inflater = getLayoutInflater();

				if (eventFilterClass == EventFilterValue.class) {
					EventFilterValue filter = (EventFilterValue)eventFilter;
					inflater.inflate(R.layout.scene_edit_element_event_filter_stroke, filterLayout);
					Utils.setViewText(this, R.id.pl_event_filter_spinner, 1204);
					Utils.setViewText(this, R.id.pl_event_filter_edittext, 1480);

					filterSpinner = (Spinner)findViewById(R.id.spinner_filter);
					filterSpinner.setAdapter(Utils.makeStringAdapter(this, EventFilterValue.getFilterLabels(getResources())));
					filterSpinner.setSelection(filter.getFilterType(), false);

					matchEdit = (EditText)findViewById(R.id.edittext_match);
					matchEdit.setText(String.valueOf(filter.getMatchValue()));
					SystemServices.setInputType(matchEdit, InputType.TYPE_CLASS_NUMBER);

				} else if (eventFilterClass == LinkClickFilter.class) {
					LinkClickFilter filter = (LinkClickFilter)eventFilter;
					inflater.inflate(R.layout.scene_edit_element_event_filter_link_click, filterLayout);

					// Link-click filters use a different label for the LinkClick event than for
					// the others.
					if (element.getEvents()[filterIndex] == ElementEvent.LinkClick) {
						Utils.setViewText(this, R.id.pl_event_filter_edittext, 859);
					} else {
						Utils.setViewText(this, R.id.pl_event_filter_edittext, 525);
					}
					Utils.setViewText(this, R.id.pl_event_filter_checkbox, 476);
					blockCheckBox = (CheckBox)findViewById(R.id.checkbox_block);
					matchEdit = (EditText)findViewById(R.id.edittext_match);
					blockCheckBox.setChecked(filter.isBlocking());
					matchEdit.setText(filter.hasMatch() ? filter.getMatch() : "");

				}

				filterVis = View.VISIBLE;
			}

			AppUtil.showHint(this, 1621);
		} else if (isListBuilderTab(tabPos)) {
			otherVis = View.VISIBLE;
			updateSubtitle();
			updateListBuilder();
		} else {
			// The scene and link tabs rebuild all arg rows each time they are shown.
			contentVis = View.VISIBLE;

			updateSubtitle();
			setupArgViews();
			updateHelpButton(tabPos);

		}

		contentLayout.setVisibility(contentVis);
		taskEditView.setVisibility(taskEditVis);
		filterLayout.setVisibility(filterVis);
		filterHeader.setVisibility(filterVis);
		otherContent.setVisibility(otherVis);
		newButton.setVisibility(otherVis);
		bottomRow.setVisibility(otherVis);

		updateTopButton(tabPos);
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab targetTab, FragmentTransaction ft) {
		// Ignored while tabsReady is false, which covers rebuilds and the reselect after a refused
		// switch.
		if (tabsReady) {
			final int targetTabIndex = targetTab.getPosition();
			View focusView = getWindow().getCurrentFocus();
			if (focusView != null) {
				// The keyboard is hidden only when the focused view's class is exactly EditText.
				if (focusView.getClass() == EditText.class)
					Utils.setKeyboardShown(this, (EditText)focusView, false, -1, -1L);
			}

			// The tab being left, recorded by onTabUnselected, which runs before this.
			final int currentTab = pendingTab;
			
			boolean operationOk = true;

			// The list builder edits the element directly, so there is nothing to save when
			// leaving its tab.
			if (isListBuilderTab(currentTab))
				;
			else if (isSceneTab(currentTab) || isLinkTab(currentTab)) {
				// Scene and link tabs are validated and read before they are left. Only the scene
				// tab writes back geometry.
				operationOk = validateUI();
				if (operationOk) {
					readUIValues();

					if (isSceneTab(currentTab))
						updateGeometry();
				}
			} else {
				saveFilterValues(currentTab);
				Task task = taskEditView.getTask();
				if (taskEditView.save(!task.hasName())) {
					saveTask(currentTab);
				} else
					operationOk = false;
			}

			// On a refused switch the new tab is not shown. The tab that was left is selected
			// again in a later posted step, and pendingTab goes back to its value before the last
			// unselect.
			if (operationOk) {
				showTab(targetTabIndex, null);
			} else {

				// change the tab back
				bottomRow.post(new TabRefreshRunnable(this, currentTab));

				pendingTab = previousTab;
			}

			// The geometry editor and its label show only on the scene tab.
			if (geomEdit != null) {
				geomEdit.setVisibility(isSceneTab(targetTabIndex) ? View.VISIBLE : View.GONE);
				geomContainer.setVisibility(isSceneTab(targetTabIndex) ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void updateHelpButton(int tabIndex) {
		// Row 0 is hidden on the link and list-builder tabs and shown on all others.
		argRows[0].setVisibility(isLinkTab(tabIndex) || isListBuilderTab(tabIndex) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tabsReady) {
			// Skipped while tabsReady is false, so tab changes made by code do not change which
			// tab counts as the one being left.
			previousTab = pendingTab;
			pendingTab = tab.getPosition();
		}
	}

	private boolean saveFilterValues(int currentTab) {
		final int argIndex = getArgIndex(currentTab);
		// Copies the filter views filled by showTab back into the event's filter. Match text that
		// does not parse stores 0 for value filters. The method returns true whatever it finds.
		if (element.hasFilter(argIndex)) {
			EventFilter eventFilter = element.getFilter(argIndex);
			
			Class filterClass = eventFilter.getClass();
			if (filterClass == EventFilterValue.class) {
				EventFilterValue filter = (EventFilterValue)eventFilter;
				filter.setFilterType( FilterType.values()[filterSpinner.getSelectedItemPosition()] );
				Integer matchVal = Utils.parseInt(Utils.getText(matchEdit));
				filter.setMatchValue(matchVal == null ? 0 : matchVal);

				element.setFilter(argIndex, filter);

			} else if (filterClass == LinkClickFilter.class) {
				LinkClickFilter filter = (LinkClickFilter)eventFilter;
				filter.setBlocking(blockCheckBox.isChecked());
				filter.setMatch(Utils.getText(matchEdit));
				element.setFilter(argIndex, filter);
			} else
				Logger.error("EE", "saveFilterValues: unhandled type");
			
		}
		return true;
	}

	@Override
	public final void onItemDropped(DragSource dragSource, int position) {
		ListBuilderElement listElement = element.asListBuilder();
		// A drop on the bin deletes the dragged item, and the list-builder title is updated too.
		// Any other drop moves the item to the drop position, and a position of -1 changes
		// nothing.
		if (dragSource == DragSource.DropBin) {
			listElement.removeItem(dragDropHelper.getDragIndex());
			listElement.refreshItems();
			updateListBuilder();
			updateTabTitle(LIST_BUILDER_TAB_POSITION); 
		} else {
			if (position != -1) {
				listElement.moveItem(dragDropHelper.getDragIndex(), position);
				listElement.refreshItems();
				updateListBuilder();
			}
		}
	}

	/**
	 * The menu items text of a properties element (arg 7) decides whether the ItemSelected tab
	 * shows: the tabs are rebuilt as it is typed.
	 */
	static class ArgTextWatcher implements android.text.TextWatcher {
		private final SceneEditElement editor;

		ArgTextWatcher(SceneEditElement editor) {
			this.editor = editor;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(android.text.Editable s) {
			// Text set by code while the rows are being filled is ignored until uiReady is true.
			if (editor.uiReady) {
				editor.element.setArg(7, s.toString());
				editor.rebuildTabs();
			}
		}
	}

	/**
	 * The help button of the geometry label: the element type's help page.
	 */
	static class HelpClickListener implements View.OnClickListener {
		private final SceneEditElement editor;

		HelpClickListener(SceneEditElement editor) {
			this.editor = editor;
		}

		public void onClick(View v) {
			editor.showHelp();
		}
	}

	/**
	 * Keeps a drag in the list builder to the list, not the scroller around it.
	 */
	static class ListTouchListener implements View.OnTouchListener {
		private final SceneEditElement editor;

		ListTouchListener(SceneEditElement editor) {
			this.editor = editor;
		}

		public boolean onTouch(View v, android.view.MotionEvent event) {
			// Returning false lets the list go on handling the touch itself.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			return false;
		}
	}

	/**
	 * A list-builder row's image (picked in ImageSelect, request 4) or action (edited in
	 * ActionEdit) was tapped; argIndex keeps the item for the result.
	 */
	static class ListBuilderCallback implements ListAdapter.Listener {
		private final SceneEditElement editor;

		ListBuilderCallback(SceneEditElement editor) {
			this.editor = editor;
		}

		public void onImageClick(int index) {
			// argIndex holds the item index so the image result (request 4) and the action result
			// can find the item.
			editor.argIndex = index;
			editor.startActivityForResult(ImageSelect.getIntent(editor, 511), 4);
		}

		public void onActionClick(int index) {
			editor.argIndex = index;
			startActionEdit(editor, index, editor.element.asListBuilder().getItemAction(index));
		}
	}

	/**
	 * Scrolls the list builder back to where the editor was left.
	 */
	static class ListScrollRunnable implements Runnable {
		private final SceneEditElement editor;
		private final int position;

		ListScrollRunnable(SceneEditElement editor, int position) {
			this.editor = editor;
			this.position = position;
		}

		public void run() {
			// The editor may already be destroyed when this runs, in which case the scroller is
			// null and nothing happens.
			if (editor.otherContentScroller != null)
				editor.otherContentScroller.scrollTo(0, position);
		}
	}

	/**
	 * Scrolls the args back to where the editor was left.
	 */
	static class ArgScrollRunnable implements Runnable {
		private final SceneEditElement editor;
		private final int position;

		ArgScrollRunnable(SceneEditElement editor, int position) {
			this.editor = editor;
			this.position = position;
		}

		public void run() {
			if (editor.contentScroller != null)
				editor.contentScroller.scrollTo(0, position);
		}
	}

	/**
	 * A list source picked for a menu: its name goes into the arg's text.
	 */
	static class ListSelectCallback extends Handler {
		private final SceneEditElement editor;
		private final int argIndex;

		ListSelectCallback(SceneEditElement editor, int argIndex) {
			this.editor = editor;
			this.argIndex = argIndex;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// A message without an object leaves the text unchanged.
			if (msg.obj != null)
				editor.argEdits[argIndex].setText(msg.obj.toString());
		}
	}

	/**
	 * A colour picked for the arg being edited (argIndex): its text goes into the arg.
	 */
	static class ColorPickCallback extends Handler {
		private final SceneEditElement editor;

		ColorPickCallback(SceneEditElement editor) {
			this.editor = editor;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// The message's what field holds the picked colour, which is turned into text for the
			// row stored in argIndex.
			editor.argEdits[editor.argIndex].setText(ColorUtil.toString(msg.what));
		}
	}

	/**
	 * The task editor of a task tab changed its task: the reselect button follows it.
	 */
	static class ElementEditCallback extends Handler {
		private final SceneEditElement editor;
		private final int tabPos;

		ElementEditCallback(SceneEditElement editor, int tabPos) {
			this.editor = editor;
			this.tabPos = tabPos;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// Ignored once the editor is destroyed or another tab is shown, so a late message does
			// not touch the wrong tab.
			if (editor.reselectButton != null && editor.currentPos == tabPos)
				editor.updateTopButton(tabPos);
		}
	}

	/**
	 * Selects again the tab the user could not leave (its values were refused).
	 */
	static class TabRefreshRunnable implements Runnable {
		private final SceneEditElement editor;
		private final int tab;

		TabRefreshRunnable(SceneEditElement editor, int tab) {
			this.editor = editor;
			this.tab = tab;
		}

		public void run() {
			ActionBar actionBar = editor.getActionBar();
			// The tab is reselected only if it still exists. tabsReady is cleared around the call
			// so the reselection is not validated again.
			if (actionBar != null && tab < actionBar.getNavigationItemCount()) {
				editor.tabsReady = false;
				actionBar.setSelectedNavigationItem(tab);
				editor.tabsReady = true;
			}
		}
	}
}
