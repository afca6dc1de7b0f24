/*
 * An Android activity that edits one scene of laid-out elements: unzoomed, the scene is shown at
 * scale 1 and touches or arrow buttons resize the scene itself; zoomed, it is scaled to fit and
 * elements are picked, moved, resized and handed to a separate element-editor activity. The scene
 * comes from the launching intent or saved instance state, is laid out by initScene once
 * LayoutCallback reports that the views have a size, and is changed by onTouch, moveByArrow and
 * the menu listeners. It leaves through saveAndExit, either as a packed bundle or saved to the
 * profile store. Gestures, arrow steps and several menu actions push scene snapshots onto a
 * bounded undo stack that the undo button pops. Editor results come back through onActivityResult,
 * which defers itself with a handler until the views have a size, and the static nested listener
 * and handler classes reach private state through the package-level static entry points.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for the undo, picker, add, touch-mode and arrow buttons,
 * dispatching by view id in onClick, and its own touch listener for the element container in
 * onTouch.
 */
public class SceneEdit extends MyActivity implements View.OnClickListener, View.OnTouchListener
{
    private static final String TAG = "SceneEdit";

    /**
     * Request code for SceneEditElement started by startElementEditor, for both existing elements
     * (editIndex set) and new ones (editIndex -1); the result carries the edited element under
     * "el".
     */
    private static final int MSG_RC_Editor = 0;
    /**
     * Request code used by addNewElement; its result is read as scene properties plus an optional
     * geometry string, not as an element.
     */
    private static final int MSG_RC_NewElement = 1;
    /**
     * Request code whose OK result only triggers initMaps.
     */
    private static final int MSG_RC_InitGms = 2;

    /**
     * Static, so a copied element stays on offer after this activity is gone;
     * ElementMenuListener's Copy rebuilds it from packed data, and AddMenuListener rebuilds it
     * again on paste, so each pasted element is a separate instance.
     */
    static ElementData sharedElement = null; // element offered for pasting in the add menu

    Scene scene;
    /**
     * touchMode applies while zoomed and unzoomedTouchMode while unzoomed. Unzoomed, the menu offers
     * only NORMAL and RESIZE.
     */
    TouchMode touchMode = TouchMode.NORMAL;
    TouchMode unzoomedTouchMode = TouchMode.NORMAL;
    /**
     * String ids for the touch-mode menu, indexed by TouchMode ordinal, so their order has to
     * follow the declaration order of TouchMode and there must be one entry per constant the menu
     * can list.
     */
    int[] touchModeLabels = new int[]
            {
                    1667,
                    R.string.button_label_edit,
                    1123,
                    1677
            };

    /**
     * When true, elements are shown at the scale computeZoom gives and gestures act on elements;
     * when false, the scene is at scale 1 and gestures act on the scene's own size.
     */
    boolean zoomed = false;

    /**
     * Distance from the element's top-left corner to the ACTION_DOWN point, subtracted during a
     * drag so the same point of the element stays under the finger.
     */
    private int grabOffsetX, grabOffsetY;
    /**
     * Slot 0 holds the pending long-press handler; onPause cancels every slot through
     * cancelDelayed.
     */
    Handler[] delayedHandlers = new Handler[2];

    /**
     * Point of the last ACTION_DOWN in container coordinates; initElementGeometry also reads it to
     * place a new element, and the add button sets it to -1 so the element is centred instead.
     */
    int downX, downY;
    /**
     * Updated on ACTION_DOWN and on each ACTION_MOVE.
     */
    int lastTouchX, lastTouchY;

    /**
     * Bit of the intent flags: when set, any result from the element editor ends the activity
     * through saveAndExit.
     */
    private static final int flagLockInteractionFromToolbox = 0x200;

    /**
     * The eight arrow buttons, all wired to onClick by initViews.
     */
    private static final int[] arrowIds = new int[]
            {
                    R.id.arrow_down,
                    R.id.arrow_down_alt,
                    R.id.arrow_up,
                    R.id.arrow_up_alt,
                    R.id.arrow_left,
                    R.id.arrow_left_alt,
                    R.id.arrow_right,
                    R.id.arrow_right_alt
            };

    /**
     * Distinct bits combined in edgeFlags to record which sides of an element, or of the scene
     * when unzoomed, a drag is resizing; a drag with no bits set moves the element instead.
     */
    private static final int edgeTop = 1;
    private static final int edgeBottom = 4;
    private static final int edgeLeft = 8;
    private static final int edgeRight = 2;

    /**
     * Element under the current press, -1 when none; refreshElement uses it for the move and
     * resize border colours, ACTION_MOVE only drags while it is set, and the long-press handler
     * opens that element's menu.
     */
    int pressedIndex = -1;
    /**
     * Set on ACTION_DOWN from the edge zones and narrowed during ACTION_MOVE once a side is
     * chosen.
     */
    private int edgeFlags;
    /**
     * Time of the last ACTION_DOWN and -1 after ACTION_UP; a release within 1000 ms counts as a
     * tap that opens the editor.
     */
    long pressTime = -1L;
    /**
     * Element the arrows, menus and title act on; unlike pressedIndex it stays set after the
     * finger lifts.
     */
    int selectedIndex = -1;
    /**
     * Index of the element open in SceneEditElement, or -1 for a new one; saved in instance state
     * so the result is applied to the right element after recreation.
     */
    int editIndex = -1;
    private long creationTime;
    /**
     * Scene snapshots, oldest at index 0 and latest at the end; pushUndo keeps at most 10.
     */
    private List undoStack = new ArrayList();
    /**
     * Whether the current gesture changed anything; ACTION_UP keeps the snapshot taken on
     * ACTION_DOWN only when it is true.
     */
    boolean changed = false;

    /**
     * Keeps initMaps from initializing the maps library more than once per activity.
     */
    private boolean mapInitialized = false;

    /**
     * Intent flags: bit 1 hides restricted element types in the add menu, bit 2 makes saveAndExit
     * return a bundle rather than save, and flagLockInteractionFromToolbox ends the activity after
     * an edit.
     */
    private int flags;

    private ImageView undoButton;
    private ImageView touchModeAltButton;
    ImageView addElementButton;
    private ImageView elementPickerButton;
    private ImageView elementPickerAltButton;

    private ImageView zoomButton;
    private ImageView zoomAltButton;

    private ImageView touchModeButton;

    ViewGroup contentView;
    MyRelativeLayout elementContainer;
    private ViewGroup bottomRow;

    private TextView geomText;
    private TextView hintNewElement;

    private ImageView arrowLeft, arrowRight, arrowUp, arrowDown;
    private ImageView arrowLeftAlt, arrowRightAlt, arrowUpAlt, arrowDownAlt;

    @Override
    public void onCreate(Bundle icicle)
    {
        // Existing scenes open zoomed; new scenes and scenes passed as a bundle open unzoomed,
        // where the user sizes the scene first.
        boolean editZoomed = true;

        Logger.debug(TAG, "oncreate");

        // The result is preset to cancelled, so leaving by any path except saveAndExit reports a
        // cancel.
        MyActivity.setActivityResult(this, RESULT_CANCELED, null);
        // Window features have to be requested before super.onCreate and setContentView; the
        // overlay action bar floats over the content, which updateHeaderFooter relies on when it
        // measures free space.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(icicle);

        // Views are bound before any step below touches them.
        initViews();

        Resources resources = getResources();

        // The title and overlay background are set here, the subtitle further down once the scene
        // is known.
        ActionBar actionBar = ActionBarUtil.setup(this, true);
        if (actionBar != null)
        {
            actionBar.setTitle(StringResources.getString(this, 551, new Object[0]));
            actionBar.setBackgroundDrawable(ThemeColors.getDrawable(resources, AttrUtil.getResourceId(this, R.attr.drawableColourABOverlay), null));
        }

        // A fresh launch: the scene comes from the intent, looked up by "name" first, then from a
        // packed "sc" bundle.
        if (icicle == null)
        {
            creationTime = System.currentTimeMillis();

            Logger.debug(TAG, "no icicle");
            Intent intent = getIntent();

            if (intent.hasExtra("name"))
            {
                String sceneName = intent.getStringExtra("name");
                ProfileStore profileStore = ProfileStore.getInstance(this);

                if (profileStore.exists(sceneName))
                {
                    // A snapshot is edited rather than the stored scene, so the store only changes
                    // when saveAndExit saves.
                    scene = profileStore.getScene(sceneName).snapshot();
                }
                else
                {
                    // A name not in the store starts a new, empty scene under that name.
                    scene = new Scene();
                    scene.setName(sceneName);
                    editZoomed = false;
                }
            }
            else if (intent.hasExtra("sc"))
            {
                scene = new Scene(new BundleReader(intent.getBundleExtra("sc")));
                editZoomed = false;
            }
            else
            {
                Logger.warn(TAG, "no name or scene bundle");
                editZoomed = false;
            }

            // Flags are read only on a fresh launch; on recreation they come back from the saved
            // state below.
            this.flags = intent.getIntExtra("flags", 0);
        }
        else
        {
            // Recreation: every value below was written by onSaveInstanceState under the same
            // keys; unzoomedTouchMode is not saved and restarts as NORMAL.
            scene = new Scene(new BundleReader(icicle.getBundle("sc")));

            if (icicle.containsKey("tm")) touchMode = TouchMode.valueOf(icicle.getString("tm"));

            flags = icicle.getInt("flags", 0);
            editIndex = icicle.getInt("ei");
            creationTime = icicle.getLong("ct");
            editZoomed = icicle.getBoolean("zoomed");
        }

        // The scene's orientation setting is applied before any layout happens.
        applyOrientation();

        // This sets only the zoom icons and field; the scene is laid out later by initScene when
        // LayoutCallback sees the views sized.
        setZoomed(editZoomed);

        scene.checkProblems(getPackageManager(), ProfileStore.getInstance(this));

        // The scene is told the current orientation so it can match the configuration.
        if (resources != null)
        {
            Configuration conf = resources.getConfiguration();
            if (conf != null)
                scene.setOrientation(conf.orientation);
        }

        // Sets the controls for touchMode now; initScene applies the mode of the actual zoom state
        // once the layout is known.
        applyTouchMode(touchMode);

        // Message shown when the editor opens unzoomed.
        if (!editZoomed) Utils.showMessage(this, 668);

        actionBar.setSubtitle(scene.getName());

        applyBackgroundImage();
    }

    /**
     * Fills in only geometry the element lacks: a missing size is fitted to the scene's view size,
     * and a missing left or top takes the given coordinate, or centres the element when the
     * coordinate is -1. For example, with view width 400, element width 100 and left -1, left
     * becomes (400 - 100) / 2 = 150. Size is set before position because centring needs the final
     * width and height.
     */
    public static void centerElement(Scene scene, ElementData element, int left, int top)
    {
        boolean nl, nt, nw, nh;
        nl = !element.hasLeft();
        nt = !element.hasTop();
        nw = !element.hasWidth();
        nh = !element.hasHeight();

        if (nw) element.setWidth(element.fitToWidth(scene.getViewWidth()));
        if (nh) element.setHeight(element.fitToHeight(scene.getViewHeight()));

        if (nl)
        {
            if (left != -1)
                element.setLeft(left);
            else
                element.setLeft((scene.getViewWidth() - element.getWidth()) / 2);
        }

        if (nt)
        {
            if (top != -1)
                element.setTop(top);
            else
                element.setTop((scene.getViewHeight() - element.getHeight()) / 2);
        }
    }

    /**
     * Only updates which controls show, for the given mode: NORMAL shows the bottom row and the
     * action bar, MOVE shows the four plain arrows, and RESIZE shows all eight arrows; the
     * geometry text and the alternate buttons appear in every mode other than NORMAL.
     */
    private void applyTouchMode(TouchMode touchMode)
    {
        boolean showArrows = ((touchMode == TouchMode.MOVE) || (touchMode == TouchMode.RESIZE));

        Utils.setShown(arrowLeft, showArrows);
        Utils.setShown(arrowRight, showArrows);
        Utils.setShown(arrowUp, showArrows);

        Utils.setShown(arrowLeftAlt, touchMode == TouchMode.RESIZE);
        Utils.setShown(arrowRightAlt, touchMode == TouchMode.RESIZE);
        Utils.setShown(arrowDownAlt, touchMode == TouchMode.RESIZE);
        Utils.setShown(arrowUpAlt, touchMode == TouchMode.RESIZE);

        Utils.setShown(bottomRow, touchMode == TouchMode.NORMAL);

        Utils.setShown(touchModeAltButton, touchMode != TouchMode.NORMAL);
        Utils.setShown(elementPickerAltButton, touchMode != TouchMode.NORMAL);

        Utils.setShown(zoomAltButton, showArrows);

        Utils.setShown(geomText, (touchMode != TouchMode.NORMAL));

        // The down arrow is set directly to INVISIBLE rather than through Utils.setShown, so it
        // keeps its space in the layout while hidden.
        arrowDown.setVisibility(showArrows ? View.VISIBLE : View.INVISIBLE);

        // The action bar is hidden in the editing modes so it does not cover the scene.
        ActionBar bar = ActionBarUtil.getBar(this, "SceneEdit/switchTouchMode");
        if (bar != null)
        {
            if (touchMode == TouchMode.NORMAL)
                bar.show();
            else
                bar.hide();
        }

        updateHint();
    }

    /**
     * Clamps the element horizontally inside the container. With container width 300 and width
     * 100, left 250 gives 200 and left -10 gives 0. The right edge is tested first, so an element
     * wider than the container ends up with a negative left.
     */
    private void setElementLeft(ElementData element, int left, int width)
    {
        int containerWidth = elementContainer.getWidth();

        if (left + width > containerWidth)
            element.setLeft(containerWidth - width);
        else if (left < 0)
            element.setLeft(0);
        else
            element.setLeft(left);
    }

    /**
     * Vertical counterpart of setElementLeft: the bottom edge is clamped first, then the top at 0.
     */
    final void setElementTop(ElementData element, int top, int height)
    {
        int containerHeight = elementContainer.getHeight();

        if (top + height > containerHeight)
            element.setTop(containerHeight - height);
        else if (top < 0)
            element.setTop(0);
        else
            element.setTop(top);
    }

    // topmost movable element at the point, else the topmost pinned or container one
    private int findElementAt(int x, int y)
    {
        int movableIndex = -1;
        int fallbackIndex = -1;

        // Scanning from the last index means the first hit is the element on top.
        for (int i = scene.size() - 1; i >= 0; i--)
        {
            ElementData element = scene.getElement(i);

            // The else pairs with the inner if: a pinned or container element that is hit is only
            // remembered, the topmost such one, while the scan goes on for a movable element
            // beneath it. For example, with a container at index 0 and a button at index 2 both
            // under the point, index 2 is returned; with only the container hit, index 0.
            if (element.containsPoint(x, y))
                if (!element.isPinned() && !element.isContainer())
                {
                    movableIndex = i;
                    break;
                }
                else if (fallbackIndex == -1)
                    fallbackIndex = i;
        }

        return (movableIndex != -1) ? movableIndex : fallbackIndex;
    }

    /**
     * The picker is offered only when zoomed and the scene has at least one element.
     */
    final void updateElementPicker()
    {
        elementPickerButton.setVisibility((zoomed && (scene.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Works at scale 1 so that centring and grid snapping use unscaled scene coordinates, then
     * puts back the scale the element had; scaleTo returns the scale it replaces.
     */
    private void initElementGeometry(ElementData element)
    {
        double savedScale = element.scaleTo(1.0);

        // downX and downY come from the last press, or are -1 from the add button, which makes
        // centerElement centre the element.
        centerElement(scene, element, downX, downY);

        Rect frame = element.getRect();
        element.setLeft(elementContainer.snapX(frame.left));
        element.setTop(elementContainer.snapY(frame.top));

        // Both edges are snapped and the size is taken as their difference, at least 1, so the
        // right and bottom edges also land on the grid.
        element.setWidth(Math.max(1, elementContainer.snapX(frame.right) - element.getLeft()));
        element.setHeight(Math.max(1, elementContainer.snapY(frame.bottom) - element.getTop()));

        // The element is told the scene's view size.
        element.setScreenSize(scene.getViewWidth(), scene.getViewHeight());

        element.scaleTo(savedScale);
    }

    /**
     * Lists the scene's elements with their type icons and preselects the one last edited in this
     * scene according to SceneEditElement's cached state. Item ids are positions in
     * scene.getEntries, which ElementPickListener uses directly as element indices.
     */
    public static void showSceneChooser(Context context, View anchor, Scene scene, ItemSelectListener listener, boolean cancellable)
    {
        CachedEditState cached = SceneEditElement.getCachedResult(scene.getName());

        int selPos = -1;
        int pos = 0;

        ItemListDialog menu = new ItemListDialog(context, anchor);

        for (String elStr : scene.getEntries())
        {
            // Each entry is "name::dvd::TYPE", with TYPE an ElementType constant name. The element
            // last edited in this scene is preselected.
            String[] parts = elStr.split("::dvd::");
            // valueOf throws IllegalArgumentException if the entry's type part is not an
            // ElementType constant name.
            ElementType type = ElementType.valueOf(parts[1]);

            boolean found = (cached != null) && cached.elementName.equals(parts[0]);
            if (found) selPos = pos;

            menu.addLabelledItem(pos++, parts[0], ElementData.getIcon(type));
        }

        if (selPos >= 0) menu.selectItem(selPos, true, true);
        menu.setOnSelect(listener);
        if (cancellable) menu.setCancelable();

        menu.show();
    }

    /**
     * Shows the action bar and bottom row when forced, or when the gap between content and
     * container on each side is at least the bar height plus 10; hides them otherwise. For
     * example, content height 1000 with container 800 leaves a gap of 100, and a bar of 56 needs
     * 66, so the bars show.
     */
    private void updateHeaderFooter(boolean forceVisible)
    {
        ActionBar abar = ActionBarUtil.getBar(this, "SceneEdit/showHideHeaderFooter");

        if (abar != null)
        {
            boolean overlay = true;

            if (!forceVisible)
                overlay = ((contentView.getHeight() - elementContainer.getHeight()) / 2) >= (abar.getHeight() + 10);

            // Visibility only changes on a transition, so repeated calls during a drag leave the
            // bars alone.
            boolean nowOverlay = getActionBar().isShowing();

            if (overlay)
            {
                if (!nowOverlay)
                {
                    abar.show();
                    bottomRow.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (nowOverlay)
                {
                    abar.hide();
                    bottomRow.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private boolean isEditingMode()
    {
        return (touchMode == TouchMode.RESIZE) || (touchMode == TouchMode.MOVE);
    }

    /**
     * Completes an unzoomed resize of the scene: the scene recomputes, the container is recentred
     * at the new size, any background layer is updated, all elements are redrawn, and the frame
     * loses the resize colour set on ACTION_DOWN.
     */
    private void finishEdit()
    {
        scene.recalc();

        updateContainerLayout();

        if (scene.hasBackgroundLayer()) scene.updateBackgroundLayer();
        refreshAllElements(true);
        setFrameColour(R.color.scene_normal_border);

        elementContainer.postInvalidate();
        contentView.postInvalidate();
    }

    /**
     * Opens the editor under MSG_RC_NewElement with a newly created element and the packed scene;
     * onActivityResult reads that result as scene properties and geometry.
     */
    final void addNewElement()
    {
        ElementData el = scene.createElement(true);
        startActivityForResult(new Intent(this, SceneEditElement.class)
                .putExtra("el", el.pack(0).toBundle())
                .putExtra("sc", scene.pack(0).toBundle()), MSG_RC_NewElement);
    }

    /**
     * The new-element hint shows only when zoomed, the scene is empty and the mode is NORMAL; the
     * subtitle shows the selected element when zoomed and one is selected, else the scene's name
     * and size.
     */
    final void updateHint()
    {
        boolean showHint = false;

        if (zoomed)
        {
            if ((scene.size() == 0) && (touchMode == TouchMode.NORMAL))
            {
                hintNewElement.setText(StringResources.getString(this, 987, new Object[0]));
                showHint = true;
            }

            if (selectedIndex >= 0)
                updateTitle(scene.getElement(selectedIndex));
            else
                updateSceneSubtitle();
        }
        else
            updateSceneSubtitle();

        Utils.setShown(hintNewElement, showHint);
    }

    private void updateSceneSubtitle()
    {
        ActionBar bar = ActionBarUtil.getBar(this, "SceneEdit/ssfs");
        if (bar != null)
            bar.setSubtitle(scene.getName() + ": " + Utils.formatSize(scene.getViewWidth(), scene.getViewHeight()));
    }

    /**
     * Writes "name:scale" to both the action bar subtitle and the geometry text shown in the
     * editing modes.
     */
    private void updateTitle(ElementData element)
    {
        String text = element.getName() + ":" + Utils.formatScale(element.getScale());
        ActionBar bar = ActionBarUtil.getBar(this, "SceneEdit/ssfe");
        if (bar != null) bar.setSubtitle(text);
        geomText.setText(text);
    }

    /**
     * Chooses an element's border colour by priority: transparent when unzoomed; the resize colour
     * when it is pressed near an edge; the move colour when it is pressed elsewhere; orange when
     * selected in an editing mode; the invisible colour for hidden elements; transparent for
     * pinned and container elements; otherwise the normal colour. Pinned and container elements
     * never get the move or resize colours.
     */
    private void refreshElement(int index, boolean force)
    {
        if (index != -1)
        {
            ElementData element = scene.getElement(index);
            boolean selected = pressedIndex == index;
            boolean pinned = element.isPinned() || element.isContainer();
            // edgeFlags above 0 means the press began in an edge zone, so a drag resizes rather
            // than moves.
            boolean doesSize = !pinned && selected && edgeFlags > 0;
            boolean doesPosition = !pinned && selected && edgeFlags == 0;

            // force marks the element dirty so it is redrawn.
            element.setDirty(force);

            int colourId = !zoomed ? R.color.transparent :
                    doesSize ? R.color.element_resize_border :
                            doesPosition ? R.color.element_move_border :
                                    (index == selectedIndex) && (touchMode != TouchMode.NORMAL) ? AttrUtil.getResourceId(this, R.attr.colourOrange) :
                                            !element.isVisible() ? R.color.element_invisible_border :
                                                    pinned ? R.color.transparent :
                                                            R.color.element_normal_border;
            element.setBorderColour(ThemeColors.getColour(getResources(), colourId, null));

            // The container is invalidated only while its frame is drawn.
            if (elementContainer.isFrameSet()) elementContainer.invalidate();
        }
    }

    private void refreshAllElements(boolean force)
    {
        int count = scene.size();
        for (int i = 0; i < count; i++) refreshElement(i, force);
        // A garbage collection is requested after each full refresh.
        System.gc();
    }

    private void refreshAll()
    {
        refreshAllElements(true);
    }

    /**
     * Scales the scene to fit the content view while keeping its aspect ratio. For example,
     * content 1080x1920 and scene 540x1200 give min(2.0, 1.6) = 1.6; unzoomed it is always 1.0.
     */
    private double computeZoom(boolean zoomed)
    {
        return zoomed ?
                Math.min(
                        ((double) contentView.getWidth() / (double) scene.getWidth()),
                        ((double) contentView.getHeight() / (double) scene.getHeight()))
                : 1.0D;
    }

    /**
     * Rebuilds the scene's views in the container from scratch: the scene is laid out unscaled
     * against the content size, then scaled for the zoom state, positioned, attached, resumed,
     * connected to the profile store and reloaded, and lastly the controls are brought in line.
     * Layout changes, zoom, undo, depth, background, clear and scene-property results all go
     * through here.
     */
    private void initScene(String debug)
    {
        Logger.debug(TAG, "init (" + debug + ")");

        scene.clear();
        scene.setParentView(elementContainer);
        // The scale is reset before setViewSize and layoutScene so the layout is computed in
        // unscaled units; the zoom is applied only afterwards.
        scene.setScale(1.0D);

        scene.setViewSize(contentView.getWidth(), contentView.getHeight());
        scene.layoutScene(contentView.getWidth(), contentView.getHeight(), false, "SceneEdit/init");

        scene.setScale(computeZoom(zoomed));

        // Runs after setScale, since the container's size comes from the scene's size.
        updateContainerLayout();

        scene.attach(this, 6);
        // Resume is dispatched here because the views were just rebuilt; onResume does the same
        // for the activity lifecycle.
        scene.dispatch(LifecycleEvent.Resume, null);
        scene.connect(this, ProfileStore.getInstance(this), 2);
        scene.reload();

        applyElementBackground();

        updateHint();
        addElementButton.setVisibility(zoomed ? View.VISIBLE : View.INVISIBLE);
        updateElementPicker();

        refreshAll();

        updateGrid();
        updateUndoButton();

        touchModeButton.setVisibility(View.VISIBLE);

        // Has to follow updateGrid, which clears the frame; the frame is drawn only unzoomed,
        // where the container edges are the scene edges being dragged.
        elementContainer.setFrame(!zoomed);

        // Applies the mode belonging to the current zoom state.
        applyTouchMode(zoomed ? touchMode : unzoomedTouchMode);
    }

    /**
     * Leaves editing, returns the scene at scale 1 so no zoomed geometry is stored, and finishes.
     * With flag bit 2 the packed scene goes back as a bundle and nothing is saved; otherwise the
     * scene is saved to the profile store and only its name is returned. Always returns true.
     */
    private boolean saveAndExit()
    {
        touchMode = TouchMode.NORMAL;

        scene.applyScale(1.D, false);

        boolean returnBundle = ((flags & 2) > 0);

        Intent result = new Intent();

        if (returnBundle)
        {
            result.putExtra("sc", scene.pack(0).toBundle());
        }
        else
        {
            ProfileStore.getInstance(this).save(scene, -1);
            result.putExtra("sc", scene.getName());
        }

        MyActivity.setActivityResult(this, RESULT_OK, result);
        finish();

        return true;
    }

    // true once the container and content views have a size
    final boolean hasLayout()
    {
        // Both views report 0 before their first layout pass, so geometry read earlier would be
        // useless.
        return (
                (elementContainer.getWidth() != 0) &&
                        (elementContainer.getHeight() != 0) &&
                        (contentView.getWidth() != 0) &&
                        (contentView.getHeight() != 0)
        );
    }

    // undo

    final void pushUndo()
    {
        // A full snapshot per step; the 11th push drops the oldest, at index 0.
        undoStack.add(scene.snapshot());
        if (undoStack.size() > 10) undoStack.remove(0);
    }

    final void updateUndoButton()
    {
        // The undo button shows only while there is something to undo.
        undoButton.setVisibility(undoStack.size() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sizes the container to the scene and centres it in the content view through its margins. For
     * example, content width 1080 and scene width 800 give a left margin of 140; a scene larger
     * than the content gives a negative margin.
     */
    private void updateContainerLayout()
    {
        int contentWidth = contentView.getWidth();
        int contentHeight = contentView.getHeight();
        int x = (contentWidth - scene.getWidth()) / 2;
        int y = (contentHeight - scene.getHeight()) / 2;

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) elementContainer.getLayoutParams();
        // New layout params are created only when the container has none; otherwise the existing
        // ones keep their rules and only size and margins change.
        if (rlp == null)
            rlp = new RelativeLayout.LayoutParams(scene.getWidth(), scene.getHeight());
        else
        {
            rlp.width = scene.getWidth();
            rlp.height = scene.getHeight();
        }

        rlp.leftMargin = x;
        rlp.topMargin = y;

        elementContainer.setLayoutParams(rlp);
    }

    private void applyElementBackground()
    {
        // The scene's background colour is applied to the container and, when present, to the
        // scene's background view as well.
        int colour = scene.backgroundColour(this);
        elementContainer.setBackgroundColor(colour);
        if (scene.hasBackgroundView()) scene.getBackgroundView().setBackgroundColor(colour);
    }

    private void applyBackgroundImage()
    {
        // The cached launcher image is used as the content background when there is one, else the
        // theme's default background.
        Drawable image = ImageCache.load(this, ImageCacheEntry.Launcher);

        if (image == null)
            contentView.setBackgroundColor(AttrUtil.getDefaultBackground(this));
        else
            BackgroundHelper.setBackground(contentView, image);
    }

    // orientation

    private void applyOrientation()
    {
        // Does nothing while there is no scene.
        if (null != scene)
            setRequestedOrientation(TaskArgs.toRequestedOrientation(scene.getOrientationSetting()));
    }

    /**
     * The icon shows the action the button will perform: zoom out while zoomed and zoom in
     * otherwise. It does not relayout; toggleZoom calls initScene afterwards.
     */
    private void setZoomed(boolean zoomed)
    {
        int resId = AttrUtil.getResourceId(this, zoomed ? R.attr.iconZoomOut : R.attr.iconZoomIn);
        zoomButton.setImageResource(resId);
        zoomAltButton.setImageResource(resId);
        this.zoomed = zoomed;
    }

    final void updateGrid()
    {
        // The grid is drawn only when zoomed; a cell size of 0 turns it off.
        int gridSize = scene.getGridSize();
        elementContainer.setGridCellSize(zoomed ? gridSize : 0);
        // Clears the frame; callers that need it drawn, such as initScene, set it again
        // afterwards.
        elementContainer.setFrame(false);
        elementContainer.invalidate();
    }

    private void setFrameColour(int colourId)
    {
        elementContainer.setFrameColour(ThemeColors.getColour(getResources(), colourId, null));
    }

    /**
     * Changes the scene size by dx and dy, clamped to at least 40 and at most the content view's
     * size. For example, width 1000 plus 30 inside a content width of 1020 gives 1020, and width
     * 50 minus 20 gives 40. Nothing happens when both deltas are 0 or the clamped size is
     * unchanged.
     */
    private void resizeScene(int dx, int dy)
    {
        if ((dx != 0) || (dy != 0))
        {
            int width = scene.getWidth() + dx;
            if (width >= contentView.getWidth())
                width = contentView.getWidth();
            else if (width < 40)
                width = 40;

            int height = scene.getHeight() + dy;
            if (height >= contentView.getHeight())
                height = contentView.getHeight();
            else if (height < 40)
                height = 40;

            boolean shrink = false;
            // This local shadows the field; the field is set at the end so that ACTION_UP keeps
            // the undo snapshot of a resizing drag.
            boolean changed = false;

            if (width != scene.getWidth())
            {
                shrink = width < scene.getWidth();
                scene.setWidth(width);
                changed = true;
            }

            if (height != scene.getHeight())
            {
                if (!shrink) shrink = height < scene.getHeight();
                scene.setHeight(height);
                changed = true;
            }

            if (changed)
            {
                // The container is recentred at the new size; the elements are redrawn later by
                // finishEdit.
                updateContainerLayout();

                if (scene.hasBackgroundLayer()) scene.updateBackgroundLayer();
                updateHint();
                this.changed = true;
                contentView.postInvalidate();
            }
        }
    }

    // dx/dy: +-1 moves or grows by a grid step, +-2 shrinks from the opposite side
    private void moveByArrow(int dx, int dy)
    {
        // Unzoomed, only the magnitude counts: 1 grows and 2 shrinks the scene by one grid size on
        // that axis, whichever way the arrow points. For example, with grid 20, dx = -2 gives a
        // width change of -20 and dx = -1 gives +20.
        if (!zoomed)
        {
            int dxm = (Math.abs(dx) == 1) ? 1 : (Math.abs(dx) == 2) ? -1 : 0;
            int dym = (Math.abs(dy) == 1) ? 1 : (Math.abs(dy) == 2) ? -1 : 0;

            resizeScene(dxm * scene.getGridSize(), dym * scene.getGridSize());

            finishEdit();
        }
        else if (selectedIndex >= 0 && selectedIndex < scene.size())
        {
            ElementData element = scene.getElement(selectedIndex);

            int left, top, width, height;
            left = element.getLeft();
            top = element.getTop();
            width = element.getWidth();
            height = element.getHeight();

            // One arrow press moves or resizes by one grid step of the container.
            int gridStep = elementContainer.getGridStep();

            int marginLeft = elementContainer.getMarginX();
            int marginTop = elementContainer.getMarginY();

            // marginRight and marginBottom are the container's size less its X and Y margins.
            int marginRight = elementContainer.getWidth() - marginLeft;
            int marginBottom = elementContainer.getHeight() - marginTop;

            // MOVE acts on one axis per press; the else-if chain takes x before y.
            if (touchMode == TouchMode.MOVE)
            {
                int scaledX = dx * gridStep;
                int scaledY = dy * gridStep;

                // Moving left: an element past marginRight + 1 jumps to marginRight; otherwise it
                // steps left and stops at 0. With step 20, left 50 becomes 30 and left 15 becomes
                // 0.
                if (scaledX < 0)
                {
                    if (left > marginRight + 1)
                    {
                        left = marginRight;
                    }
                    else
                    {
                        if (left > Math.abs(scaledX))
                            left += scaledX;
                        else
                            left = 0;
                    }
                }
                else if (scaledX > 0)
                {
                    // Moving right: an element left of marginLeft - 1 jumps to marginLeft;
                    // otherwise it steps right, with its right edge stopped at the container
                    // width. With container 300, width 100, right 290 and step 20, left becomes
                    // 200.
                    if (left < marginLeft - 1)
                        left = marginLeft;
                    else
                    {
                        int elementRight = element.getRight();
                        int containerWidth = elementContainer.getWidth();

                        if (elementRight + scaledX >= containerWidth)
                            left = containerWidth - element.getWidth();
                        else
                            left += scaledX;
                    }
                }
                else if (scaledY < 0)
                {
                    // Moving up mirrors moving left, using marginBottom and stopping at 0.
                    if (top > marginBottom + 1)
                    {
                        top = marginBottom;
                    }
                    else
                    {
                        if (top > Math.abs(scaledY))
                        {
                            top += scaledY;
                        }
                        else
                        {
                            top = 0;
                        }
                    }
                }
                else if (scaledY > 0)
                {
                    // Moving down mirrors moving right, stopping the bottom edge at the container
                    // height.
                    if (top < marginTop - 1)
                    {
                        top = marginTop;
                    }
                    else
                    {
                        int elementBottom = element.getBottom();
                        int containerHeight = elementContainer.getHeight();

                        if (elementBottom + scaledY >= containerHeight)
                        {
                            top = containerHeight - element.getHeight();
                        }
                        else
                        {
                            top += scaledY;
                        }
                    }
                }
            }
            else if (touchMode == TouchMode.RESIZE)
            {
                // Both codes give one positive grid step: ±1 gives |dx| × step, and ±2 gives |dx /
                // 2| × step. With step 20, dx = -2 gives 20.
                int scaledX = Math.abs(Math.abs(dx) == 1 ? dx * gridStep : (dx / 2) * gridStep);
                int scaledY = Math.abs(Math.abs(dy) == 1 ? dy * gridStep : (dy / 2) * gridStep);

                // The alt arrows shrink: -2 pulls the right or bottom edge in, and +2 pulls the
                // left or top edge in by moving the position as well. A shrink happens only if
                // more than 40 remains.
                if (dx == -2)
                {
                    if ((width - scaledX) > 40)
                    {
                        width -= scaledX;
                    }
                }
                else if (dx == 2)
                {
                    // An element starting left of marginLeft - 1 is first trimmed so that its left
                    // edge sits at marginLeft.
                    if (left < marginLeft - 1)
                    {
                        width -= marginLeft - left;
                        left = marginLeft;
                    }
                    else if ((width - scaledX) > 40)
                    {
                        width -= scaledX;
                        left += scaledX;
                    }
                }
                else if (dy == -2)
                {
                    if ((height - scaledY) > 40)
                    {
                        height -= scaledY;
                    }
                }
                else if (dy == 2)
                {
                    if (top < marginTop - 1)
                    {
                        height -= marginTop - top;
                        top = marginTop;
                    }
                    else if ((height - scaledY) > 40)
                    {
                        height -= scaledY;
                        top += scaledY;
                    }
                }
                else if (dx == -1)
                {
                    // The plain arrows grow the element toward their direction. Growing left is
                    // limited by the space left of the element, so left never goes below 0: left
                    // 10 with step 20 grows the width by 10 and sets left to 0.
                    int growth = Math.min(Math.abs(scaledX), left);
                    width += growth;
                    left -= growth;
                }
                else if (dx == 1)
                {
                    // Growing right is capped so the right edge stops at the container width.
                    int containerWidth = elementContainer.getWidth();

                    width += scaledX;
                    if ((left + width) >= containerWidth)
                        width = containerWidth - left;
                }
                else if (dy == -1)
                {
                    int growth = Math.min(Math.abs(scaledY), top);
                    height += growth;

                    top -= growth;
                }
                else if (dy == 1)
                {
                    int containerHeight = elementContainer.getHeight();

                    height += scaledY;

                    if ((top + height) >= containerHeight)
                        height = containerHeight - top;
                }
            }
            else
            {
                Logger.warn("SceneEdit", "handleArrow: bad touch mode: " + touchMode);
            }

            // The snapshot is taken before the element's setters below run, so it holds the state
            // before this step; a press that changes nothing pushes no undo step.
            if ((element.getLeft() != left) ||
                    (element.getTop() != top) ||
                    (element.getHeight() != height) ||
                    (element.getWidth() != width))
            {
                pushUndo();
                updateUndoButton();
            }

            // The old size is read before the setters so a size is snapped only when it changed;
            // the position is always snapped.
            int w = element.getWidth();
            int h = element.getHeight();

            element.setLeft(elementContainer.snapX(left));
            element.setTop(elementContainer.snapY(top));

            // snapWidth and snapHeight take the unsnapped left and top computed above.
            if (width != w) element.setWidth(elementContainer.snapWidth(left, width));
            if (height != h) element.setHeight(elementContainer.snapHeight(top, height));

            refreshElement(selectedIndex, true);
            updateHint();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        Logger.debug(TAG, "oar result " + resultCode);

        // The container is made visible again in case a DOODLE element was being edited, since
        // startElementEditor hides it for those.
        elementContainer.setVisibility(View.VISIBLE);
        updateGrid();

        // A cancelled result skips straight to the lock check at the end, so with the lock flag
        // even a cancelled edit ends the activity.
        if (resultCode != RESULT_CANCELED)
        {
            if (resultCode == RESULT_OK)
            {
                boolean doIt = true;

                // With no layout yet, the result is handed to DelayedResultHandler and offered
                // again after 50 ms, as often as it takes; the early return below keeps the lock
                // check from running twice for one result.
                if (!hasLayout())
                {
                    Logger.debug(TAG, "delay oar, no layout yet");
                    new DelayedResultHandler(this, requestCode, resultCode, result).sendEmptyMessageDelayed(0, 50L);
                    doIt = false;
                }

                if (doIt)
                {
                    switch (requestCode)
                    {
                        case MSG_RC_InitGms:
                            Logger.debug(TAG, "got play services result code ok");
                            initMaps();
                            break;

                        case MSG_RC_Editor:
                            Logger.debug(TAG, "oar: index " + editIndex);

                            if (result == null)
                                Logger.error(TAG, "oar: no result data");
                            else
                            {
                                // Stays -1 unless a slider takes over the old element's display.
                                int reuseWidth = -1;

                                if (result.hasExtra("el"))
                                {
                                    Bundle elBundle = result.getBundleExtra("el");
                                    if (elBundle == null)
                                        Logger.error(TAG, "no result bundle");
                                    else
                                    {
                                        BundleReader reader = new BundleReader(elBundle);
                                        ElementData element = ElementData.fromData(reader);
                                        // The returned element is brought to the current zoom
                                        // scale and told the scene size before it is placed.
                                        element.scaleTo(scene.getScale());
                                        element.setDirty(scene.isChanged());

                                        element.setScreenSize(scene.getWidth(), scene.getHeight());

                                        Logger.debug(TAG, "have element, editing indx " + editIndex);

                                        // A new element: geometry from the last press or centred,
                                        // appended to the scene and given a view attached to the
                                        // container.
                                        if (editIndex == -1)
                                        {
                                            initElementGeometry(element);

                                            scene.addElement(element);

                                            element.attachTo(this, scene.createView(this), 6);

                                            Logger.debug(TAG, "nl: have display");
                                            element.setParentView(elementContainer);
                                            // The maps library is initialized before the MapView's
                                            // onCreate.
                                            if (element.isType(ElementType.MAP))
                                            {
                                                initMaps();
                                                ((MapView) element.getView()).onCreate(null);
                                            }
                                        }
                                        else
                                        {
                                            ElementData oldEl = scene.getElement(editIndex);

                                            // An element whose type changed is not applied; the
                                            // old element stays in the scene.
                                            if (oldEl.getType() != element.getType())
                                            {
                                                Logger.warn(TAG, "element index " + editIndex +
                                                        " type changed from " + oldEl.getType() + " to " + element.getType());
                                                Utils.showMessageText(this, "unexpected error, please contact the developer");
                                            }
                                            else
                                            {
                                                element.setDirty(false);

                                                boolean migrateSlider = false;

                                                // The new element takes over the old element's
                                                // display and frame.
                                                if (oldEl.hasDisplay())
                                                {
                                                    element.setDisplay(oldEl.getDisplay());
                                                    Logger.debug(TAG, "ol: set display");

                                                    element.setFrame(oldEl.getFrame());
                                                    Logger.debug(TAG, "ol: set frame");

                                                    // A slider is widened by half a grid step before
                                                    // loading, then set back to its width after load
                                                    // with a redraw posted to the container.
                                                    migrateSlider = element.getType() == ElementType.SLIDER;
                                                    if (migrateSlider)
                                                    {
                                                        Logger.debug(TAG, "ol: is slider");
                                                        reuseWidth = element.getWidth();
                                                        element.setWidth(reuseWidth + elementContainer.getGridStep() / 2);
                                                    }
                                                }

                                                scene.replaceElement(editIndex, element);
                                            }
                                        }

                                        ProfileStore profileStore = ProfileStore.getInstance(this);

                                        Logger.debug(TAG, "check probs");
                                        element.checkProblems(getPackageManager(), profileStore);

                                        updateHint();
                                        updateElementPicker();

                                        // Only elements with a display are loaded and redrawn.
                                        if (element.hasDisplay())
                                        {
                                            element.load(this, profileStore, 2);
                                            refreshAllElements(false);
                                            if (reuseWidth != -1)
                                            {
                                                element.setWidth(reuseWidth);
                                                elementContainer.post(new RefreshRunnable(this));
                                            }
                                        }

                                        Utils.showMessage(this, 1825);
                                    }
                                }
                                else
                                    Logger.error(TAG, "oar: no element");
                            }
                            break;

                        // This result carries scene properties under "el" and, optionally, scene
                        // geometry under "gm".
                        case MSG_RC_NewElement:
                            if (result == null)
                                Logger.error(TAG, "oar: no result data");
                            else
                            {
                                if (result.hasExtra("el"))
                                {
                                    Bundle el = result.getBundleExtra("el");
                                    if (el == null)
                                        Logger.error(TAG, "no result bundle");
                                    else
                                    {
                                        BundleReader reader = new BundleReader(el);

                                        // New scene properties can include a new orientation
                                        // setting, so it is applied again.
                                        scene.setProperties(new TaskArgs(reader));
                                        applyOrientation();

                                        if (result.hasExtra("gm"))
                                        {
                                            // Geometry is restored at scale 1 and the old scale is
                                            // put back afterwards, whether or not restoreFrom
                                            // succeeds.
                                            double tempScale = scene.applyScale(1.D, false);
                                            if (scene.restoreFrom(result.getStringExtra("gm")))
                                            {
                                                // A restored size larger than the content view is
                                                // cut down to it.
                                                scene.setWidth(Math.min(contentView.getWidth(), scene.getWidth()));
                                                scene.setHeight(Math.min(contentView.getHeight(), scene.getHeight()));

                                                scene.applyScale(tempScale, false);

                                                scene.recalc();

                                                scene.rebuild();

                                                initScene("oar");
                                            }
                                            else
                                                scene.applyScale(tempScale, false);
                                        }

                                        applyElementBackground();
                                    }
                                }
                            }
                            break;

                        default:
                            Logger.warn(TAG, "oar: unknown request code: " + requestCode);
                            break;
                    }
                }
                else
                    return;
            }
        }

        // With the lock flag, returning from the element editor saves and exits whatever the
        // result code; it is not reached for results deferred above.
        boolean lock = (flags & flagLockInteractionFromToolbox) > 0;
        if ((requestCode == MSG_RC_Editor) && lock)
            saveAndExit();
    }

    private void initMaps()
    {
        Logger.debug(TAG, "check init map");

        // Only a scene that has a MAP element needs the maps library.
        if (!mapInitialized && scene.hasType(ElementType.MAP))
        {
            Logger.debug(TAG, "play services initialized OK");
            MapsInitializer.initialize(this);
            mapInitialized = true;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first returns the current zoom state's mode to NORMAL; only from NORMAL does it
        // save and exit, so back never leaves without saving.
        if ((zoomed && (touchMode != TouchMode.NORMAL)))
        {
            touchMode = TouchMode.NORMAL;
            applyTouchMode(touchMode);
            refreshAllElements(true);
        }
        else if (!zoomed && (unzoomedTouchMode != TouchMode.NORMAL))
        {
            unzoomedTouchMode = TouchMode.NORMAL;
            applyTouchMode(unzoomedTouchMode);
        }
        else
            saveAndExit();
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.button_undo)
        {
            // Undo replaces the whole scene with the latest snapshot; the old scene is detached
            // and released first, and initScene builds the snapshot's views.
            if (undoStack.size() > 0)
            {
                Scene lastScene = (Scene) undoStack.remove(undoStack.size() - 1);

                scene.setParentView(null);
                scene.release();
                scene = lastScene;
                scene.setScale(computeZoom(zoomed));

                // A selection beyond the restored scene's size is cleared.
                if (selectedIndex >= scene.size()) selectedIndex = -1;

                initScene("undo");

                updateUndoButton();
            }
        }
        else if (id == R.id.button_element_picker || id == R.id.button_element_picker_alt)
        {
            showSceneChooser(this, view, scene, new ElementPickListener(this), true);
        }
        else if (id == R.id.button_add_element)
        {
            // -1 makes initElementGeometry centre the new element rather than place it at the last
            // touch.
            downX = -1;
            downY = -1;
            showAddMenu(0, 0, view);
        }
        else if ((id == R.id.button_touch_mode) || (id == R.id.button_touch_mode_alt))
        {
            ItemListDialog menu = new ItemListDialog(this, view);

            TouchMode[] modes;
            // Unzoomed only NORMAL and RESIZE are offered; item ids are TouchMode ordinals, which
            // TouchModeListener maps back.
            if (zoomed)
                modes = TouchMode.values();
            else
                modes = new TouchMode[]{
                        TouchMode.NORMAL,
                        TouchMode.RESIZE
                };

            for (TouchMode mode : modes)
                menu.addAnchoredItem(mode.ordinal(), touchModeLabels[mode.ordinal()], PopupAnchor.Bottom);
            menu.addItemId(2012);
            // The mode of the current zoom state is preselected.
            menu.selectItem(zoomed ? touchMode.ordinal() : unzoomedTouchMode.ordinal(), true, false);

            menu.setOnSelect(new TouchModeListener(this)).show();
        }
        else if (id == R.id.arrow_left)
            moveByArrow(-1, 0);
        else if (id == R.id.arrow_right)
            moveByArrow(1, 0);
        else if (id == R.id.arrow_up)
            moveByArrow(0, -1);
        else if (id == R.id.arrow_down)
            moveByArrow(0, 1);
        else if (id == R.id.arrow_left_alt)
            moveByArrow(-2, 0);
        else if (id == R.id.arrow_right_alt)
            moveByArrow(2, 0);
        else if (id == R.id.arrow_up_alt)
            moveByArrow(0, -2);
        else if (id == R.id.arrow_down_alt)
            moveByArrow(0, 2);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The layout is inflated again for the new configuration; the scene's views are cleared,
        // and the new container's LayoutCallback triggers initScene once it has a size.
        LocaleUtil.applyLocale(getBaseContext());

        scene.clear();
        scene.setOrientation(newConfig.orientation);

        initViews();
        applyBackgroundImage();

        // Re-applies the zoom icons to the newly inflated buttons.
        setZoomed(zoomed);

        applyTouchMode(zoomed ? touchMode : unzoomedTouchMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 5, 3 and 8 are handled in onOptionsItemSelected, as are 6 and 7, which are
        // passed to Utils.setMenuIcons, and 0, passed to addCancelItem.
        menu.add(0, 5, 0, StringResources.getString(this, 237, new Object[0]));
        menu.add(0, 3, 0, StringResources.getString(this, 524, new Object[0]));
        menu.add(0, 8, 0, StringResources.getString(this, R.string.button_label_properties, new Object[0]));
        Utils.setMenuIcons(this, menu, 7, 6);
        ActionBarUtil.addCancelItem(this, 0, menu);

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Destroy is dispatched while the scene still exists; the scene is released and every view
        // reference dropped afterwards.
        scene.dispatch(LifecycleEvent.Destroy, null);

        releaseRootViews(this, R.id.root_layout);

        // undoStack is null after this, so nothing may push undo steps once the activity is
        // destroyed.
        if (undoStack != null)
        {
            undoStack.clear();
            undoStack = null;
        }

        elementContainer = null;
        contentView = null;
        bottomRow = null;

        if (scene != null)
        {
            scene.release();
            scene.setParentView(null);
            scene = null;
        }

        undoButton = null;
        touchModeAltButton = null;

        elementPickerButton = null;
        elementPickerAltButton = null;
        addElementButton = null;

        zoomButton = null;
        zoomAltButton = null;
        touchModeButton = null;

        geomText = null;
        hintNewElement = null;

        arrowLeft = null;
        arrowRight = null;
        arrowUp = null;
        arrowDown = null;

        arrowLeftAlt = null;
        arrowRightAlt = null;
        arrowUpAlt = null;
        arrowDownAlt = null;

        System.gc();

        // Caches are cleared only when the save-memory setting is on.
        if (Settings.isSaveMemory(this)) ResourceCache.clearAll();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        // Low memory is forwarded to the scene's elements.
        scene.dispatch(LifecycleEvent.LowMemory, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Home saves and exits, like back from NORMAL mode.
            case android.R.id.home:
            {
                saveAndExit();
                break;
            }

            // Id 0 finishes without saving, leaving the cancelled result set in onCreate.
            case 0:
            {
                finish();
                break;
            }

            case 3:
            {
                // Grid size dialog over the range 10 to 60, starting at the scene's current grid
                // size; SizeListener applies the value.
                new PriorityDialog(this)
                        .setRange(524, this.scene.getGridSize(), 10, 60, new SizeListener(this))
                        .show();

                break;
            }

            case 5:
            {
                // Clearing the scene is asked for first; ConfirmListener does the work.
                AlertDialogBuilder.showConfirm(this, new ConfirmListener(this), 1965);

                break;
            }

            case 6:
            {
                HTMLView.openInform(this, "index.html");
                break;
            }

            case 7:
            {
                HTMLView.launch(this, "activity_sceneedit.html", -1, HelpKind.Inform);
                break;
            }

            case 8:
            {
                addNewElement();
                break;
            }
        }

        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        scene.dispatch(LifecycleEvent.Pause, null);

        // A pending long press must not fire after the activity pauses.
        for (int i = 0; i < delayedHandlers.length; i++) cancelDelayed(i);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        initMaps();

        // Elements are resumed after the maps library is ready.
        scene.dispatch(LifecycleEvent.Resume, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Logger.debug("SceneEdit", "osis");

        // Each value is read back under the same key in onCreate.
        outState.putBundle("sc", scene.pack(0).toBundle());

        outState.putString("tm", touchMode.toString());
        outState.putInt("flags", flags);
        outState.putInt("ei", editIndex);
        outState.putLong("ct", creationTime);
        outState.putBoolean("zoomed", zoomed);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        boolean result = false;

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction())
        {
            // Every press pushes a snapshot; ACTION_UP removes it again when the gesture changed
            // nothing.
            case MotionEvent.ACTION_DOWN:
            {
                pressTime = System.currentTimeMillis();
                edgeFlags = 0;
                pushUndo();
                changed = false;

                if (zoomed)
                {
                    int index = findElementAt(x, y);

                    if (index != -1)
                    {
                        selectedIndex = index;

                        ElementData element = scene.getElement(selectedIndex);
                        grabOffsetX = x - element.getLeft();
                        grabOffsetY = y - element.getTop();

                        pressedIndex = selectedIndex;

                        // Outside MOVE, the press position picks the edges a drag will resize.
                        // RESIZE uses half the element's size, so every point lies in a horizontal
                        // and a vertical zone; NORMAL uses 30 percent, at least 40. For a 200-wide
                        // element in NORMAL the zone is 60, so a press 30 from the left sets
                        // edgeLeft; for a 100-wide element it is max(30, 40) = 40. In MOVE
                        // edgeFlags stays 0, so any drag moves.
                        if (touchMode != TouchMode.MOVE)
                        {
                            int switchWidth =
                                    (touchMode == TouchMode.RESIZE) ? element.getWidth() / 2 : Math.max((element.getWidth() * 30) / 100, 40);
                            int switchHeight =
                                    (touchMode == TouchMode.RESIZE) ? element.getHeight() / 2 : Math.max((element.getHeight() * 30) / 100, 40);

                            if (grabOffsetX < switchWidth)
                                edgeFlags |= edgeLeft;
                            if (x > (element.getRight() - switchWidth))
                                edgeFlags |= edgeRight;
                            if (grabOffsetY < switchHeight)
                                edgeFlags |= edgeTop;
                            if (y > (element.getBottom() - switchHeight))
                                edgeFlags |= edgeBottom;
                        }
                    }
                    else if (!isEditingMode())
                    {
                        // A press on empty space clears the selection in NORMAL mode; in the
                        // editing modes the selection is kept so the arrows still act on it.
                        selectedIndex = index;
                        pressedIndex = selectedIndex;
                    }

                    // Redraws every border for the new press and selection.
                    refreshAllElements(true);
                    updateHint();

                    // In NORMAL mode a press held for 1000 ms opens a menu through
                    // LongPressHandler in slot 0; a new press replaces any earlier one still
                    // pending.
                    if (touchMode == TouchMode.NORMAL)
                    {
                        if (delayedHandlers[0] != null)
                            delayedHandlers[0].removeMessages(0);
                        delayedHandlers[0] = new LongPressHandler(this, 0);
                        delayedHandlers[0].sendEmptyMessageDelayed(0, 1000);
                    }
                }
                else
                {
                    // Unzoomed in NORMAL, presses within 30 percent of a scene edge pick the edges
                    // to drag; a scene 500 wide gives zones of 150 at each side.
                    if ((unzoomedTouchMode == TouchMode.NORMAL))
                    {
                        int switchWidth = (scene.getWidth() * 30) / 100;
                        int switchHeight = (scene.getHeight() * 30) / 100;

                        if (x <= switchWidth) edgeFlags |= edgeLeft;
                        if (x >= scene.getWidth() - switchWidth) edgeFlags |= edgeRight;
                        if (y <= switchHeight) edgeFlags |= edgeTop;
                        if (y >= scene.getHeight() - switchHeight) edgeFlags |= edgeBottom;

                        if (edgeFlags != 0)
                        {
                            // The frame takes the resize colour while a scene edge is being
                            // dragged; finishEdit resets it.
                            setFrameColour(R.color.element_resize_border);
                            elementContainer.invalidate();
                        }
                    }
                }

                downX = x;
                downY = y;
                lastTouchX = x;
                lastTouchY = y;
                result = true;
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                if (!zoomed && (unzoomedTouchMode == TouchMode.RESIZE))
                {
                    // The snapshot ACTION_DOWN took is dropped: the arrows change the size in this mode.
                    if (undoStack.size() > 0) undoStack.remove(undoStack.size() - 1);
                    result = true;
                }
                else
                {
                    if (zoomed)
                    {
                        // The finger lifted, so no long press can follow.
                        cancelDelayed(0);

                        if (!isEditingMode())
                        {
                            // A tap, meaning under 1000 ms and less than 20 pixels from the press
                            // point, on a movable element opens its editor; changed is set so the
                            // undo snapshot is kept.
                            if (((System.currentTimeMillis() - pressTime) < 1000) && (selectedIndex != -1))
                            {
                                ElementData element = scene.getElement(selectedIndex);

                                if (!(element.isPinned() || element.isContainer()))
                                {
                                    if (distanceFromDown(x, y) < 20)
                                    {
                                        changed = true;
                                        startElementEditor(selectedIndex, scene.getElement(selectedIndex));
                                    }
                                }
                            }
                        }
                        else
                            updateHint();

                        // The press ends, so the move and resize borders go.
                        pressedIndex = -1;
                        refreshAllElements(true);
                    }
                    else
                    {
                        // An unzoomed edge drag is completed and the bars are forced back on.
                        if (edgeFlags != 0)
                        {
                            finishEdit();
                            updateHeaderFooter(true);
                        }
                    }

                    // The press snapshot stays on the stack only if the gesture changed something.
                    if (changed)
                        updateUndoButton();
                    else if (undoStack.size() > 0) undoStack.remove(undoStack.size() - 1);

                    changed = false;
                    pressTime = -1L;
                    // ACTION_UP reports the event as not handled, unlike ACTION_DOWN.
                    result = false;
                }

                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                lastTouchX = x;
                lastTouchY = y;

                if (zoomed)
                {
                    // A drag starts only after moving more than 20 pixels from the press and only
                    // with an element pressed; it also cancels the long press.
                    if ((distanceFromDown(x, y) > 20) && (pressedIndex != -1))
                    {
                        cancelDelayed(0);

                        ElementData element = scene.getElement(selectedIndex);

                        if (!(element.isPinned() || element.isContainer()))
                        {
                            Rect bounds = element.getRect();

                            // No edge picked: the element moves with the finger, keeping the grab
                            // offset, snapped to the grid and clamped inside the container.
                            if (edgeFlags == 0)
                            {
                                setElementLeft(element, elementContainer.snapX(x - grabOffsetX), element.getWidth());
                                setElementTop(element, elementContainer.snapY(y - grabOffsetY), element.getHeight());
                            }
                            else
                            {
                                // Resizing uses the snapped finger position.
                                x = elementContainer.snapX(x);
                                y = elementContainer.snapY(y);

                                int halfWidth = element.getWidth() / 2;
                                int halfHeight = element.getHeight() / 2;

                                // The left edge follows a finger left of the element's centre
                                // while the right edge stays put: left 100, width 200 and finger
                                // at 60 give left 60 and width 240. Less than 40 wide is refused;
                                // the opposite flag is cleared so a drag resizes only one
                                // horizontal side.
                                if ((x < (element.getLeft() + halfWidth)) && ((edgeFlags & edgeLeft) != 0) && (x >= 0))
                                {
                                    int width = element.getLeft() - x + element.getWidth();
                                    if (width >= 40)
                                    {
                                        element.setLeft(x);
                                        element.setWidth(elementContainer.snapX(width));
                                    }

                                    edgeFlags &= ~edgeRight;
                                }

                                // The right edge follows a finger right of the centre: left 100
                                // and width 200 with the finger at 340 give width 240, applied
                                // only if at least 40 and still inside the scene width.
                                if ((x >= (element.getLeft() + halfWidth)) && (x < scene.getWidth()) && ((edgeFlags & edgeRight) != 0))
                                {
                                    int width = x + element.getWidth() - element.getRight();
                                    if ((width >= 40) &&
                                            ((element.getLeft() + width) < scene.getWidth()))
                                        element.setWidth(width);

                                    edgeFlags &= ~edgeLeft;
                                }

                                // The top edge mirrors the left edge, keeping the bottom fixed.
                                if ((y < (element.getTop() + halfHeight)) && (y >= 0) && ((edgeFlags & edgeTop) != 0))
                                {
                                    int height = element.getTop() - y + element.getHeight();
                                    if (height >= 40)
                                    {
                                        element.setTop(y);
                                        element.setHeight(elementContainer.snapY(height));
                                    }

                                    edgeFlags &= ~edgeBottom;
                                }

                                // The bottom edge mirrors the right edge.
                                if ((y > (element.getTop() + halfHeight)) && ((edgeFlags & edgeBottom) != 0) && (y < scene.getHeight()))
                                {
                                    int height = element.getHeight() + y - element.getBottom();
                                    if (height >= 40)
                                        element.setHeight(height);

                                    edgeFlags &= ~edgeTop;
                                }
                            }

                            // Redraw and marking the gesture as changed happen only when the
                            // bounds actually moved.
                            if (!element.getRect().equals(bounds))
                            {
                                refreshElement(selectedIndex, true);
                                updateHint();
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Unzoomed in NORMAL, each move event resizes the scene by one step of half
                    // the grid size converted from dp, along the edges picked on the press.
                    if ((unzoomedTouchMode == TouchMode.NORMAL))
                    {
                        updateHeaderFooter(false);

                        int delta = Utils.dpToPx(scene.getGridSize() / 2);

                        int dx = 0;

                        // On the left zone, a finger at or past the container's left edge grows
                        // the scene and one more than a step inside shrinks it; between the two
                        // nothing changes. The opposite flag is cleared so only one side is used.
                        if ((edgeFlags & edgeLeft) > 0)
                        {
                            dx = (x <= 0) ? delta : (x > delta) ? -delta : 0;
                            edgeFlags &= ~edgeRight;
                        }

                        // On the right zone, a finger beyond the container's width grows the scene
                        // and one more than a step inside shrinks it.
                        if ((edgeFlags & edgeRight) > 0)
                        {
                            if (x > elementContainer.getWidth())
                                dx = delta;
                            else if (x < (elementContainer.getWidth() - delta))
                                dx = -delta;

                            edgeFlags &= ~edgeLeft;
                        }

                        int dy = 0;

                        // The top zone mirrors the left.
                        if ((edgeFlags & edgeTop) > 0)
                        {
                            dy = (y < 0) ? delta : (y > delta) ? -delta : 0;
                            edgeFlags &= ~edgeBottom;
                        }

                        // The bottom zone mirrors the right.
                        if ((edgeFlags & edgeBottom) > 0)
                        {
                            if (y <= elementContainer.getHeight())
                                dy = (y < (elementContainer.getHeight() - delta)) ? -delta : dy;
                            else
                                dy = delta;

                            edgeFlags &= ~edgeTop;
                        }

                        resizeScene(dx, dy);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            {
                // An interrupted gesture restores the action bar and bottom row.
                updateHeaderFooter(true);
                break;
            }

            default:
            {
                Logger.debug(TAG, "unhandled touch event: " + event.getAction());
                break;
            }
        }

        return result;
    }

    private int distanceFromDown(int curx, int cury)
    {
        // The sum of the horizontal and vertical distances from the press point, not a
        // straight-line distance: press (100, 100) and current (110, 95) give 15.
        return Math.abs(Math.abs(downX) - Math.abs(curx)) +
                Math.abs(Math.abs(downY) - Math.abs(cury));
    }

    private void cancelDelayed(int token)
    {
        // Removes the slot's pending messages, sent with the slot index as their what, and frees
        // the slot.
        if (delayedHandlers[token] != null)
        {
            delayedHandlers[token].removeMessages(token);
            delayedHandlers[token] = null;
        }
    }

    private void showAddMenu(int x, int y, View anchor)
    {
        ItemListDialog menu = new ItemListDialog(this, anchor);
        // The menu is offset left by the add button's width.
        menu.setHorizontalOffset(0 - addElementButton.getWidth());

        for (ElementType type : ElementType.values())
        {
            // Only supported types are listed; with flag bit 1 restricted types are left out. Item
            // ids are ElementType ordinals.
            if (ElementData.isSupported(type) && (((flags & 1) <= 0) || !ElementData.isRestricted(type)))
                menu.addLabelledItem(type.ordinal(), ElementData.getTypeName(getResources(), type), ElementData.getIcon(type));
        }

        // Paste is offered unless it would add a second MAP element. Id 5834324 keeps the paste
        // item apart from the ElementType ordinals used by the other items.
        if ((sharedElement != null) && ((sharedElement.getType() != ElementType.MAP) || (scene.countOf(ElementType.MAP) == 0)))
            menu.addItemAt(5834324, 682, R.attr.iconPaste, PopupAnchor.Top);

        // Beginner mode adds an extra item.
        if (Settings.isBeginnerMode(Utils.getPrefs(this)))
            menu.addItemId(536);

        menu.setOnSelect(new AddMenuListener(this, x, y)).show();
    }

    private void startElementEditor(int index, ElementData element)
    {
        Logger.debug(TAG, "------- see");

        // The index is stored so onActivityResult knows whether to replace an element or add one.
        editIndex = index;
        int cachedTab = -1;
        int cachedPosition = -1;

        if (editIndex != -1)
        {
            element = scene.getElement(index);
            // Reopens the editor on the tab and position last used, if the cached state is for
            // this same element.
            CachedEditState cached = SceneEditElement.getCachedResult(scene.getName());
            if ((cached != null) && element.getName().equals(cached.elementName))
            {
                cachedTab = cached.tab;
                cachedPosition = cached.position;
            }
        }
        else
        {
            // A new element is given its geometry before it is packed for the editor.
            initElementGeometry(element);
        }

        // While a DOODLE element is edited the container is hidden with its grid and frame off;
        // onActivityResult shows it again.
        if (element.getType() == ElementType.DOODLE)
        {
            elementContainer.setVisibility(View.INVISIBLE);
            elementContainer.setGridCellSize(0);
            elementContainer.invalidate();
            elementContainer.setFrame(false);
        }

        Intent intent = new Intent(this, SceneEditElement.class)
                .putExtra("el", element.pack(0).toBundle())
                .putExtra("sc", scene.pack(0).toBundle())
                .putExtra("flags", flags);

        if (cachedTab != -1) intent.putExtra("curtab", cachedTab);
        if (cachedPosition != -1) intent.putExtra("curpos", cachedPosition);

        startActivityForResult(intent, MSG_RC_Editor);

        Logger.debug(TAG, "done see");
    }

    private void initViews()
    {
        // Also called from onConfigurationChanged, so each view field and listener is bound again
        // to the newly inflated layout.
        setContentView(R.layout.scene_edit);

        geomText = (TextView) findViewById(R.id.text_geom_alt);
        bottomRow = (ViewGroup) findViewById(R.id.bottom_row_buttons);

        touchModeAltButton = (ImageView) findViewById(R.id.button_touch_mode_alt);
        touchModeAltButton.setOnClickListener(this);
        Utils.setHelp(this, touchModeAltButton, 2012, true);

        arrowUp = (ImageView) findViewById(R.id.arrow_up);
        Utils.setHelp(this, arrowUp, 2000, true);
        arrowDown = (ImageView) findViewById(R.id.arrow_down);
        Utils.setHelp(this, arrowDown, 618, true);
        arrowLeft = (ImageView) findViewById(R.id.arrow_left);
        Utils.setHelp(this, arrowLeft, 1334, true);
        arrowRight = (ImageView) findViewById(R.id.arrow_right);
        Utils.setHelp(this, arrowRight, 92, true);

        arrowUpAlt = (ImageView) findViewById(R.id.arrow_up_alt);
        Utils.setHelp(this, arrowUpAlt, 2000, true);
        arrowDownAlt = (ImageView) findViewById(R.id.arrow_down_alt);
        Utils.setHelp(this, arrowDownAlt, 618, true);
        arrowLeftAlt = (ImageView) findViewById(R.id.arrow_left_alt);
        Utils.setHelp(this, arrowLeftAlt, 1334, true);
        arrowRightAlt = (ImageView) findViewById(R.id.arrow_right_alt);
        Utils.setHelp(this, arrowRightAlt, 92, true);

        for (int id : arrowIds)
        {
            findViewById(id).setOnClickListener(this);
        }

        View.OnClickListener zoomListener = new ZoomClickListener(this);

        zoomButton = (ImageView) findViewById(R.id.button_zoom);
        zoomButton.setOnClickListener(zoomListener);
        Utils.setHelp(this, zoomButton, 31, true);

        zoomAltButton = (ImageView) findViewById(R.id.button_zoom_alt);
        zoomAltButton.setOnClickListener(zoomListener);
        Utils.setHelp(this, zoomAltButton, 31, true);

        hintNewElement = (TextView) findViewById(R.id.hint_new_element);

        undoButton = (ImageView) findViewById(R.id.button_undo);
        undoButton.setOnClickListener(this);
        Utils.setHelp(this, undoButton, R.string.bl_undo, true);

        addElementButton = (ImageView) findViewById(R.id.button_add_element);
        addElementButton.setOnClickListener(this);
        Utils.setHelp(this, addElementButton, 1941, true);

        elementPickerAltButton = (ImageView) findViewById(R.id.button_element_picker_alt);
        elementPickerAltButton.setOnClickListener(this);
        Utils.setHelp(this, elementPickerAltButton, 98, true);

        elementPickerButton = (ImageView) findViewById(R.id.button_element_picker);
        elementPickerButton.setOnClickListener(this);
        Utils.setHelp(this, elementPickerButton, 98, true);

        touchModeButton = (ImageView) findViewById(R.id.button_touch_mode);
        touchModeButton.setOnClickListener(this);
        Utils.setHelp(this, touchModeButton, 2012, true);

        contentView = (ViewGroup) findViewById(R.id.content);

        elementContainer = (MyRelativeLayout) findViewById(R.id.element_container_layout);
        elementContainer.setOnTouchListener(this);
        elementContainer.setFrameWidth(8);
        // The callback runs after container layouts and starts initScene once the views have a
        // size.
        elementContainer.setOnLayoutCallback(new LayoutCallback(this));
        setFrameColour(R.color.scene_normal_border);
    }

    // entry points for the listener and handler classes

    static int elementIndexAt(SceneEdit edit, int x, int y)
    {
        // Static entry points give the nested listener and handler classes access to private
        // methods and fields.
        return edit.findElementAt(x, y);
    }

    static void openAddMenu(SceneEdit edit, int x, int y, View anchor)
    {
        edit.showAddMenu(x, y, anchor);
    }

    static void openElementEditor(SceneEdit edit, int index, ElementData element)
    {
        edit.startElementEditor(index, element);
    }

    static void reinitScene(SceneEdit edit, String reason)
    {
        edit.initScene(reason);
    }

    /**
     * Only updates the controls; neither touchMode nor unzoomedTouchMode is assigned here.
     */
    static void switchTouchMode(SceneEdit edit, String reason, TouchMode mode)
    {
        edit.applyTouchMode(mode);
    }

    static void showElementTitle(SceneEdit edit, ElementData element)
    {
        edit.updateTitle(element);
    }

    static void placeElementLeft(SceneEdit edit, ElementData element, int left, int width)
    {
        edit.setElementLeft(element, left, width);
    }

    static void showElementMenu(SceneEdit edit, int index)
    {
        // Opening the menu marks the gesture changed, so ACTION_UP keeps its undo snapshot.
        edit.changed = true;

        ElementData element = edit.scene.getElement(index);
        ItemListDialog menu = new ItemListDialog(edit, edit.findViewById(android.R.id.home));

        boolean locked = element.isLocked();

        // Locked elements cannot be deleted, copied or made a background layer.
        if (!locked)
            menu.addIconItem(ElementAction.Delete.ordinal(), 1823, R.attr.iconTrash);

        // Container elements get add and edit items and can be returned to the foreground; others
        // can become the background layer if the scene has none yet.
        if (element.isContainer())
        {
            menu.addIconItem(ElementAction.Add.ordinal(), 673, R.attr.iconAdd);
            menu.addIconItem(ElementAction.Edit.ordinal(), 2102, R.attr.iconEdit);
        }

        if (!element.isContainer() && !locked)
            menu.addIconItem(ElementAction.Copy.ordinal(), 643, R.attr.iconCopy);

        if ((!edit.scene.hasBackgroundLayer() || element.isContainer()) && !locked)
        {
            if (element.isContainer())
                menu.addIconItem(ElementAction.SetForeground.ordinal(), 980, R.attr.iconFullscreen);
            else
                menu.addIconItem(ElementAction.SetBackground.ordinal(), 1701, R.attr.iconFullscreen);
        }

        // Depth is offered only when the non-container element has another element to trade places
        // with, not counting a background layer.
        if (!element.isContainer() &&
                ((!edit.scene.hasBackgroundLayer() && edit.scene.size() > 1) || (edit.scene.hasBackgroundLayer() && edit.scene.size() > 2)))
            menu.addIconItem(ElementAction.SetDepth.ordinal(), 235, R.attr.iconDepth);

        menu.addIconItem(ElementAction.Focus.ordinal(), 2105,
                element.isFocusable() ? R.attr.iconNoFocus : R.attr.iconFocus);

        if (!element.isContainer())
        {
            if (element.isVisible())
                menu.addIconItem(ElementAction.SetInvisible.ordinal(), 344, R.attr.iconVisible);
            else
                menu.addIconItem(ElementAction.SetVisible.ordinal(), 520, R.attr.iconVisible);

            if (element.isPinned())
                menu.addIconItem(ElementAction.Unpin.ordinal(), 1258, R.attr.iconPin);
            else
                menu.addIconItem(ElementAction.Pin.ordinal(), 405, R.attr.iconPin);
        }

        // Item ids are ElementAction ordinals, which ElementMenuListener maps back.
        menu.setOnSelect(new ElementMenuListener(edit, index, element)).addItemId(118).show();
    }

    static void refreshElementForced(SceneEdit edit, int index)
    {
        edit.refreshElement(index, true);
    }

    static void refreshAllElementsForced(SceneEdit edit)
    {
        edit.refreshAllElements(true);
    }

    static void setElementDepth(SceneEdit edit, int depth)
    {
        // Moving to another index carries the selection along and reloads the scene; the same
        // index only redraws the element.
        if (edit.selectedIndex != depth)
        {
            edit.scene.moveElement(edit.selectedIndex, depth);
            edit.selectedIndex = depth;
            edit.scene.reload();
            edit.refreshAllElements(true);
        }
        else
            edit.refreshElement(edit.selectedIndex, true);
    }

    /**
     * Always clears pressedIndex and returns -1, whatever index is passed.
     */
    static int resetPressedIndex(SceneEdit edit, int index)
    {
        edit.pressedIndex = -1;
        return -1;
    }

    // each element has two child views in the container
    static void deleteElement(SceneEdit edit, int index)
    {
        // Removing at the same position twice takes both of the element's views, since the second
        // view shifts down into that position after the first goes: index 3 removes children 6 and
        // 7.
        edit.elementContainer.removeViewAt(index * 2);
        edit.elementContainer.removeViewAt(index * 2);
        edit.scene.removeElement(index);
        edit.updateElementPicker();
    }

    static void confirmDeleteElement(SceneEdit edit)
    {
        AlertDialogBuilder.showConfirm(edit, new DeleteConfirmListener(edit), -1,
                StringResources.getString(edit, 1088, edit.scene.getElement(edit.selectedIndex).getName()));
    }

    static int containerWidth(SceneEdit edit)
    {
        return edit.elementContainer.getWidth();
    }

    static int containerHeight(SceneEdit edit)
    {
        return edit.elementContainer.getHeight();
    }

    static void showDepthDialog(SceneEdit edit)
    {
        // Depth is shown 1-based. With a background layer, the layer keeps index 0 and an element
        // at index 2 is shown as 2 of 1 to size-1; without one, index 2 is shown as 3 of 1 to
        // size.
        int current;
        int max;

        if (edit.scene.hasBackgroundLayer())
        {
            current = edit.selectedIndex;
            max = edit.scene.size() - 1;
        }
        else
        {
            current = edit.selectedIndex + 1;
            max = edit.scene.size();
        }

        new PriorityDialog(edit).setRange(235, current, 1, max, new DepthListener(edit)).show();
    }

    static void markChanged(SceneEdit edit)
    {
        edit.changed = true;
    }

    static void toggleZoom(SceneEdit edit)
    {
        // The new zoom state takes effect through a full initScene.
        edit.setZoomed(!edit.zoomed);
        edit.initScene("zoom");
        edit.contentView.postInvalidate();

        if (edit.zoomed)
            Utils.showMessage(edit, 855);
    }


    /**
     * Hands a result that came before the container had a size back to onActivityResult.
     */
    static class DelayedResultHandler extends Handler
    {
        private final SceneEdit edit;
        private final int requestCode, resultCode;
        private final Intent data;

        DelayedResultHandler(SceneEdit edit, int requestCode, int resultCode, Intent data)
        {
            this.edit = edit;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        @Override
        public void handleMessage(android.os.Message msg)
        {
            // A result arriving after onDestroy, when elementContainer is null, is dropped.
            if (edit.elementContainer != null)
                edit.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Redraws the elements once a slider's width has been put back after its reload.
     */
    static class RefreshRunnable implements Runnable
    {
        private final SceneEdit edit;

        RefreshRunnable(SceneEdit edit)
        {
            this.edit = edit;
        }

        @Override
        public void run()
        {
            // Skipped once the activity is destroyed and its scene released.
            if (edit.scene != null)
                refreshAllElementsForced(edit);
        }
    }

    /**
     * A long press in NORMAL mode: the element menu of the element pressed, or the add menu at the
     * point pressed when no element is there.
     */
    static class LongPressHandler extends Handler
    {
        private final SceneEdit edit;
        private final int slot;

        LongPressHandler(SceneEdit edit, int slot)
        {
            this.edit = edit;
            this.slot = slot;
        }

        @Override
        public void handleMessage(android.os.Message msg)
        {
            // Ignores messages for other slots and fires nothing after onDestroy.
            if (msg.what != slot || edit.scene == null)
                return;
            int index = edit.pressedIndex;
            // pressedIndex is cleared before the menu opens, so a later ACTION_MOVE, which needs
            // it, does not drag the element.
            resetPressedIndex(edit, index);
            if (index != -1)
                showElementMenu(edit, index);
            else
                openAddMenu(edit, edit.downX, edit.downY, edit.elementContainer);
        }
    }

    /**
     * The zoom buttons.
     */
    static class ZoomClickListener implements View.OnClickListener
    {
        private final SceneEdit edit;

        ZoomClickListener(SceneEdit edit)
        {
            this.edit = edit;
        }

        @Override
        public void onClick(View v)
        {
            // Every zoom button does the same toggle.
            toggleZoom(edit);
        }
    }

    /**
     * Run after each layout of the element container: once the views have a size, and again
     * whenever the content's size changes, the scene is laid out in them.
     */
    static class LayoutCallback implements Runnable
    {
        private final SceneEdit edit;
        /**
         * Starts at -1 so the first sized layout always lays out the scene; later layouts do so
         * only when the content size changed.
         */
        private int width = -1, height = -1;

        LayoutCallback(SceneEdit edit)
        {
            this.edit = edit;
        }

        @Override
        public void run()
        {
            if (edit.contentView == null || !edit.hasLayout())
                return;
            if (edit.contentView.getWidth() != width || edit.contentView.getHeight() != height)
            {
                width = edit.contentView.getWidth();
                height = edit.contentView.getHeight();
                reinitScene(edit, "layout");
            }
        }
    }

    /**
     * An element picked in the element chooser: it is selected, and in NORMAL mode edited.
     */
    static class ElementPickListener implements ItemSelectListener
    {
        private final SceneEdit edit;

        ElementPickListener(SceneEdit edit)
        {
            this.edit = edit;
        }

        @Override
        public void onItemSelected(int id)
        {
            // The picked id is used directly as the element's index.
            edit.selectedIndex = id;
            ElementData element = edit.scene.getElement(id);
            showElementTitle(edit, element);
            refreshAllElementsForced(edit);
            // Pinned and container elements are only selected, not opened in the editor.
            if (edit.touchMode == TouchMode.NORMAL && !element.isPinned() && !element.isContainer())
                openElementEditor(edit, id, element);
        }
    }

    /**
     * A touch mode picked in the touch-mode menu: it becomes the mode of the zoom state shown.
     */
    static class TouchModeListener implements ItemSelectListener
    {
        private final SceneEdit edit;

        TouchModeListener(SceneEdit edit)
        {
            this.edit = edit;
        }

        @Override
        public void onItemSelected(int id)
        {
            // The id is the TouchMode ordinal given in the touch-mode menu.
            TouchMode mode = TouchMode.values()[id];
            if (edit.zoomed)
                edit.touchMode = mode;
            else
                edit.unzoomedTouchMode = mode;
            switchTouchMode(edit, "menu", mode);
            refreshAllElementsForced(edit);
        }
    }

    /**
     * An item of the add menu: a new element of the type (an ElementType ordinal), or a copy of
     * the pasted element, placed at the point the menu was opened for and edited.
     */
    static class AddMenuListener implements ItemSelectListener
    {
        private final SceneEdit edit;
        private final int x, y;

        AddMenuListener(SceneEdit edit, int x, int y)
        {
            this.edit = edit;
            this.x = x;
            this.y = y;
        }

        @Override
        public void onItemSelected(int id)
        {
            ElementData element;
            // The paste item id; any other id is an ElementType ordinal.
            if (id == 5834324)
            {
                element = ElementData.fromData(sharedElement.pack(0));
                element.setLeft(-1);
                element.setTop(-1);
            }
            else
                element = ElementData.create(edit, ElementType.values()[id]);

            // the name is made unique in the scene with a number
            String base = element.getName();
            // The name is numbered until no element has it: with "Button" and "Button2" already in
            // the scene, the new element becomes "Button3".
            String name = base;
            for (int n = 2; edit.scene.getElement(name) != null; n++)
                name = base + n;
            element.setArg(0, name);

            // The snapshot is taken before the editor opens, so undo can drop the new element.
            edit.pushUndo();
            edit.updateUndoButton();
            openElementEditor(edit, -1, element);
        }
    }

    /**
     * An item of an element's menu (an ElementAction ordinal).
     */
    static class ElementMenuListener implements ItemSelectListener
    {
        private final SceneEdit edit;
        private final int index;
        private final ElementData element;

        ElementMenuListener(SceneEdit edit, int index, ElementData element)
        {
            this.edit = edit;
            this.index = index;
            this.element = element;
        }

        @Override
        public void onItemSelected(int id)
        {
            // The menu's element becomes the selected one before any action runs, which
            // confirmDeleteElement and showDepthDialog rely on.
            edit.selectedIndex = index;

            switch (ElementAction.values()[id])
            {
                case Delete:
                    confirmDeleteElement(edit);
                    break;
                case Add:
                    openAddMenu(edit, element.getLeft(), element.getTop(), edit.addElementButton);
                    break;
                case Edit:
                    openElementEditor(edit, index, element);
                    break;
                case Copy:
                    sharedElement = ElementData.fromData(element.pack(0));
                    break;
                case SetForeground:
                    element.setContainer(false);
                    reinitScene(edit, "foreground");
                    break;
                case SetBackground:
                    // the background layer goes to the back and fills the scene
                    element.setContainer(true);
                    // The layer moves to index 0 and the selection follows it.
                    edit.scene.moveElement(index, 0);
                    edit.selectedIndex = 0;
                    edit.scene.updateBackgroundLayer();
                    reinitScene(edit, "background");
                    break;
                case SetDepth:
                    showDepthDialog(edit);
                    break;
                case Focus:
                    element.setFocusable(!element.isFocusable());
                    break;
                case SetInvisible:
                    element.setVisible(false);
                    break;
                case SetVisible:
                    element.setVisible(true);
                    break;
                case Unpin:
                    element.setPinned(false);
                    break;
                case Pin:
                    element.setPinned(true);
                    break;
            }

            // Every action ends with a redraw of all elements.
            edit.updateUndoButton();
            refreshAllElementsForced(edit);
        }
    }

    /**
     * The grid size picked in its dialog.
     */
    static class SizeListener implements PriorityDialog.Listener
    {
        private final SceneEdit edit;

        SizeListener(SceneEdit edit)
        {
            this.edit = edit;
        }

        @Override
        public void onValueSet(int value)
        {
            // The new grid size takes effect at once on the grid display and on later snapping.
            edit.scene.setGridSize(value);
            edit.updateGrid();
        }
    }

    /**
     * The depth picked for the selected element, 1-based as showDepthDialog shows it.
     */
    static class DepthListener implements PriorityDialog.Listener
    {
        private final SceneEdit edit;

        DepthListener(SceneEdit edit)
        {
            this.edit = edit;
        }

        @Override
        public void onValueSet(int value)
        {
            // The depth change gets its own undo step, then initScene rebuilds the views in the
            // new order.
            edit.pushUndo();
            edit.updateUndoButton();
            // with a background layer the layer keeps index 0 and depths count from index 1
            setElementDepth(edit, edit.scene.hasBackgroundLayer() ? value : value - 1);
            reinitScene(edit, "depth");
        }
    }

    /**
     * The confirmed "clear": every element is removed (undo brings them back).
     */
    static class ConfirmListener implements DialogInterface.OnClickListener
    {
        private final SceneEdit edit;

        ConfirmListener(SceneEdit edit)
        {
            this.edit = edit;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which != DialogInterface.BUTTON_POSITIVE)
                return;
            // The snapshot taken first is what undo brings back.
            edit.pushUndo();
            edit.scene.clear();
            // Every element is removed from the scene's list one by one, always from index 0,
            // until it is empty.
            while (edit.scene.size() > 0)
                edit.scene.removeElement(0);
            edit.selectedIndex = -1;
            reinitScene(edit, "clear");
        }
    }

    /**
     * The confirmed delete of the selected element.
     */
    static class DeleteConfirmListener implements DialogInterface.OnClickListener
    {
        private final SceneEdit edit;

        DeleteConfirmListener(SceneEdit edit)
        {
            this.edit = edit;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which != DialogInterface.BUTTON_POSITIVE)
                return;
            // The element's two views and its data go, and the selection is cleared.
            deleteElement(edit, edit.selectedIndex);
            edit.selectedIndex = -1;
            edit.updateUndoButton();
            edit.updateHint();
        }
    }
}
