/*
 * Holds one scene's model and, while it is on screen, drives its element views. The constructor
 * and pack round-trip it through BundleReader. The size table is read through the current
 * orientation index. applyScale rescales the size and every element together, so they always share
 * one scale. setParentView and attach supply the view and context that layoutScene uses to give
 * elements their views, and clear and release tear those views down. SceneManager marks a shown
 * copy as running, so element events reach SceneManager.runElementTask.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.maps.MapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of a scene: its name, its size in pixels for each orientation, its properties (a
 * PROPERTIES element, TaskArgs) and its elements, back to front. While shown (in the scene
 * editor or by SceneManager) its elements have views in a parent view, at a scale (the size and
 * the elements' geometry are kept at that scale; 1 when stored).
 */
public class Scene
{
	private String name = null;
	// per Orientation ordinal: width, height
	private final int[][] size = { { 0, 0 }, { 0, 0 } };
	/**
	 * This is 0 or 1. Every size getter and setter without an Orientation argument uses this row.
	 */
	private int orientation = 0;
	/**
	 * The factor from stored pixels to shown pixels. Size and element geometry are multiplied by
	 * it, and getViewWidth and getViewHeight divide it back out.
	 */
	private double scale = 1.0;
	private final List<ElementData> elements = new ArrayList<>();
	private TaskArgs properties;
	/**
	 * Set by setWidth, setHeight, restoreFrom, setProperties and the element add, remove, replace
	 * and move methods, and read through isChanged. setSize, setName and setGridSize leave it as
	 * it is.
	 */
	private boolean changed = false;

	// while shown
	private ViewGroup parent = null;
	private Context context = null;
	/**
	 * Flags from attach, passed to each element's attachViews when layoutScene gives it views.
	 */
	private int attachFlags = 0;
	private int viewWidth = 0, viewHeight = 0;
	// the scene shown by SceneManager, whose element events run tasks
	private boolean running = false;

	public Scene()
	{
		// Every scene starts with a default properties element whose arg 2 is set to opaque white.
		properties = (TaskArgs) ElementData.create(null, ElementType.PROPERTIES);
		properties.setArg(2, "#FFFFFFFF");
	}

	public Scene(BundleReader r)
	{
		this();
		name = r.getString("name");
		size[0][0] = r.getInt("w", 0);
		size[0][1] = r.getInt("h", 0);
		// The landscape size falls back to the portrait size when wl and hl are absent, so data
		// with only w and h gives the same size in both orientations.
		size[1][0] = r.getInt("wl", size[0][0]);
		size[1][1] = r.getInt("hl", size[0][1]);
		for (BundleReader e : r.getReaders("el"))
			elements.add(ElementData.fromData(e));
		// Without a props entry, the default properties element from this() stays.
		if (r.has("props"))
			properties = (TaskArgs) ElementData.fromData(r.getReader("props"));
	}

	public BundleReader pack(int flags)
	{
		List<BundleReader> packed = new ArrayList<>();
		for (ElementData e : elements)
			packed.add(e.pack(flags));
		// The keys match the constructor's, so new Scene(pack(flags)) rebuilds the scene.
		// Orientation and scale are not written, and a rebuilt scene starts at scale 1 in row 0.
		return new BundleReader().put("name", name).put("w", size[0][0]).put("h", size[0][1])
			.put("wl", size[1][0]).put("hl", size[1][1]).putAll("el", packed).put("props", properties.pack(flags));
	}

	// a copy that does not share elements with this one, at the same scale
	public Scene snapshot()
	{
		// pack writes the current, already scaled sizes, so the copy's numbers are at scale
		// already. The scale field is set directly instead of through applyScale, which would
		// multiply them again. Each copied element gets setScaleOnly rather than scaleTo, the call
		// applyScale uses.
		Scene copy = new Scene(pack(0));
		copy.scale = scale;
		copy.orientation = orientation;
		for (ElementData e : copy.elements)
			e.setScaleOnly(scale);
		copy.setOrientationIndex(orientation);
		return copy;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	// --- size

	public void setOrientation(int configOrientation)
	{
		// Any configuration other than landscape, including undefined or square, maps to index 0.
		setOrientationIndex(configOrientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0);
	}

	private void setOrientationIndex(int index)
	{
		orientation = index;
		int config = index == 1 ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		for (ElementData e : elements)
			e.setOrientation(config);
	}

	public Orientation getOrientation()
	{
		return Orientation.values()[orientation];
	}

	public int getWidth()
	{
		return size[orientation][0];
	}

	public void setWidth(int width)
	{
		// Only the current orientation's row changes; the other orientation keeps its width.
		size[orientation][0] = width;
		changed = true;
	}

	public int getHeight()
	{
		return size[orientation][1];
	}

	public void setHeight(int height)
	{
		size[orientation][1] = height;
		changed = true;
	}

	public int getWidth(Orientation o)
	{
		return size[o.ordinal()][0];
	}

	public int getHeight(Orientation o)
	{
		return size[o.ordinal()][1];
	}

	public void setSize(Orientation o, int width, int height)
	{
		// Unlike setWidth and setHeight, this writes the named orientation's row and does not set
		// changed.
		size[o.ordinal()][0] = width;
		size[o.ordinal()][1] = height;
	}

	// the size at scale 1
	public int getViewWidth()
	{
		// For example, a width of 540 at scale 1.5 gives 360.
		return (int) Math.round(getWidth() / scale);
	}

	public int getViewHeight()
	{
		return (int) Math.round(getHeight() / scale);
	}

	// the screen area the scene is shown in
	public void setViewSize(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * The "gm" text of the element editor's geometry: portrait width and height, landscape width
	 * and height, read back by restoreFrom.
	 */
	public static String makeGeometry(int portWidth, int portHeight, int landWidth, int landHeight)
	{
		// For example, makeGeometry(720, 1280, 1280, 720) gives "720,1280,1280,720".
		return portWidth + "," + portHeight + "," + landWidth + "," + landHeight;
	}

	// takes the size from a makeGeometry text; false when it isn't one
	public boolean restoreFrom(String geometry)
	{
		// Null, or a text that doesn't split into exactly four parts, is refused. split drops
		// trailing empty strings, so "1,2,3," gives three parts and is refused.
		String[] parts = geometry == null ? new String[0] : geometry.split(",");
		if (parts.length != 4)
			return false;
		try {
			// All four numbers are parsed before any is stored, so one bad number leaves the whole
			// size untouched.
			int[] v = new int[4];
			for (int i = 0; i < 4; i++)
				v[i] = Integer.parseInt(parts[i].trim());
			// The text holds unscaled values, which are multiplied by the current scale: 400 at
			// scale 1.5 is stored as 600.
			size[0][0] = (int) Math.round(v[0] * scale);
			size[0][1] = (int) Math.round(v[1] * scale);
			size[1][0] = (int) Math.round(v[2] * scale);
			size[1][1] = (int) Math.round(v[3] * scale);
		}
		catch (NumberFormatException e) {
			return false;
		}
		changed = true;
		return true;
	}

	public double getScale()
	{
		return scale;
	}

	public void setScale(double newScale)
	{
		applyScale(newScale, true);
	}

	// scales the size and the elements to the new scale; returns the old one
	public double applyScale(double newScale, boolean relayout)
	{
		double old = scale;
		// A scale that is zero, negative or equal to the current one changes nothing, and the
		// current scale is returned.
		if (newScale != scale && newScale > 0) {
			for (int[] s : size)
				for (int i = 0; i < 2; i++)
					s[i] = (int) Math.round(s[i] * newScale / scale);
			for (ElementData e : elements)
				e.scaleTo(newScale);
			scale = newScale;
		}
		return old;
	}

	// --- properties

	// the properties element (true); a new text element otherwise
	public ElementData createElement(boolean forProperties)
	{
		// A text element is made with the context from setParentView or attach, which is null
		// before either has run.
		if (!forProperties)
			return ElementData.create(context, ElementType.TEXT);
		// The pack and fromData round trip gives a separate element, so edits to it reach the
		// scene only through setProperties. Arg 0 of that element carries the scene's name.
		TaskArgs copy = (TaskArgs) ElementData.fromData(properties.pack(0));
		copy.setArg(0, name);
		return copy;
	}

	public void setProperties(TaskArgs props)
	{
		properties = props;
		changed = true;
	}

	public TaskArgs getProperties()
	{
		return properties;
	}

	public int getOrientationSetting()
	{
		return properties.getOrientationSetting();
	}

	public int getGridSize()
	{
		return properties.getGridSize();
	}

	public void setGridSize(int gridSize)
	{
		// The grid size is arg 5 of the properties element, and changed is left as it is.
		properties.setArg(5, gridSize);
	}

	public int backgroundColour(Context context)
	{
		return properties.getBackgroundColour();
	}

	// --- elements

	public int size()
	{
		return elements.size();
	}

	public ElementData getElement(int index)
	{
		return elements.get(index);
	}

	// the element of the name, or null
	public ElementData getElement(String elementName)
	{
		// Returns the first element with that name in back-to-front order. elementName must not be
		// null, because equals is called on it.
		for (ElementData e : elements)
			if (elementName.equals(e.getName()))
				return e;
		return null;
	}

	public void addElement(ElementData element)
	{
		// The element is owned by this scene before it is listed. It goes at the end of the list,
		// which is the front.
		element.setOwner(this);
		elements.add(element);
		changed = true;
	}

	public void removeElement(int index)
	{
		// The removed element's views are released as it leaves the list.
		elements.remove(index).release();
		changed = true;
	}

	public void replaceElement(int index, ElementData element)
	{
		element.setOwner(this);
		ElementData old = elements.set(index, element);
		// The old element's views are released only when its view differs from the new element's.
		// An element handed its predecessor's view therefore keeps that view.
		if (old.getDisplay() != element.getDisplay())
			old.release();
		changed = true;
	}

	public void moveElement(int from, int to)
	{
		// The element is removed, then inserted, so to is an index in the list after the removal.
		// Moving 0 to 2 in [a,b,c,d] gives [b,c,a,d].
		elements.add(to, elements.remove(from));
		changed = true;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public int countOf(ElementType type)
	{
		int count = 0;
		for (ElementData e : elements)
			if (e.isType(type))
				count++;
		return count;
	}

	public boolean hasType(ElementType type)
	{
		return countOf(type) > 0;
	}

	// one "name::dvd::TYPE" line per element
	public ArrayList<String> getEntries()
	{
		ArrayList<String> entries = new ArrayList<>();
		for (ElementData e : elements)
			entries.add(e.getName() + "::dvd::" + e.getType().name());
		return entries;
	}

	// the background layer: the element that fills the scene behind the others
	public boolean hasBackgroundLayer()
	{
		return getBackgroundLayer() != null;
	}

	private ElementData getBackgroundLayer()
	{
		// The first container in list order is the backmost one. With no container this returns
		// null.
		for (ElementData e : elements)
			if (e.isContainer())
				return e;
		return null;
	}

	// fits the background layer to the scene
	public void updateBackgroundLayer()
	{
		// Precondition: hasBackgroundLayer() must be true, since a null layer throws on the next
		// line.
		ElementData layer = getBackgroundLayer();
		layer.setLeft(0);
		layer.setTop(0);
		layer.setWidth(getWidth());
		layer.setHeight(getHeight());
	}

	public boolean hasBackgroundView()
	{
		return hasBackgroundLayer() && getBackgroundLayer().hasDisplay();
	}

	public View getBackgroundView()
	{
		// The same precondition applies: without a background layer this throws.
		return getBackgroundLayer().getDisplay();
	}

	// keeps every element inside the scene, shrinking what is larger than it
	public void recalc()
	{
		for (ElementData e : elements) {
			// Elements lacking a width or a height are left where they are.
			if (!e.hasWidth() || !e.hasHeight())
				continue;
			// Size is clamped before position, so the left or top computed from it is never
			// negative. For example, in a scene 300 wide, an element 100 wide whose right edge is
			// at 350 moves to left 200.
			if (e.getWidth() > getWidth())
				e.setWidth(getWidth());
			if (e.getHeight() > getHeight())
				e.setHeight(getHeight());
			if (e.getRight() > getWidth())
				e.setLeft(getWidth() - e.getWidth());
			if (e.getBottom() > getHeight())
				e.setTop(getHeight() - e.getHeight());
		}
	}

	// names a task of an element that it owns and that the store never lists: none are
	public static boolean isReservedTask(int taskId)
	{
		// This is true exactly for ids of -2 and lower; -1 and non-negative ids are not reserved.
		return taskId < -1;
	}

	// --- views

	public void setParentView(ViewGroup parent)
	{
		this.parent = parent;
		// A null parent releases every element's views as the scene leaves its view. The context
		// from an earlier parent or attach call is kept.
		if (parent != null)
			context = parent.getContext();
		else
			clear();
	}

	// the view the scene is laid out in
	public View getView()
	{
		return parent;
	}

	// a new frame view, for an element's border
	public View createView(Context context)
	{
		return new ElementData.FrameView(context);
	}

	/**
	 * Gives each element its views in the parent view. A scene of no size yet takes the size it
	 * is laid out in.
	 */
	public void layoutScene(int width, int height, boolean fill, String caller)
	{
		Logger.debug("Scene", "layout " + name + " (" + caller + ")");
		// fill forces the given size onto the current orientation even when one is set. Otherwise
		// only a zero or negative size is replaced. changed is not set either way.
		if (getWidth() <= 0 || getHeight() <= 0 || fill) {
			size[orientation][0] = width;
			size[orientation][1] = height;
		}
		for (ElementData e : elements) {
			e.setOwner(this);
			// An element missing any of width, height, left or top is centred by
			// SceneEdit.centerElement before it gets its view.
			if (!e.hasWidth() || !e.hasHeight() || !e.hasLeft() || !e.hasTop())
				SceneEdit.centerElement(this, e, -1, -1);
			// Existing views are kept, so a second layout only re-parents them. rebuild calls
			// clear first to force new views.
			if (!e.hasDisplay())
				e.attachViews(context, createView(context), attachFlags);
			e.setParentView(parent);
		}
	}

	// the activity or service showing the scene, and how (ElementData.FLAG_EDITING: in the editor)
	public void attach(Context context, int flags)
	{
		// Elements that already hold a view get the new input mode now. The rest get attachFlags
		// when layoutScene attaches them.
		this.context = context;
		attachFlags = flags;
		for (ElementData e : elements)
			if (e.hasDisplay())
				e.setInputMode(flags);
	}

	// passes the lifecycle event on to the views that need it
	public void dispatch(LifecycleEvent event, Object arg)
	{
		for (ElementData e : elements) {
			View v = e.getDisplay();
			// A MapView must be told its host's lifecycle events. Any event other than Resume,
			// Pause and Destroy reaches it as onLowMemory.
			if (v instanceof MapView) {
				MapView map = (MapView) v;
				if (event == LifecycleEvent.Resume) map.onResume();
				else if (event == LifecycleEvent.Pause) map.onPause();
				else if (event == LifecycleEvent.Destroy) map.onDestroy();
				else map.onLowMemory();
			}
			else if (v instanceof WebView) {
				// A WebView is only paused and resumed; other events pass it by.
				if (event == LifecycleEvent.Resume) ((WebView) v).onResume();
				else if (event == LifecycleEvent.Pause) ((WebView) v).onPause();
			}
		}
	}

	// fills the element views with what their args point at
	public void connect(Context context, ProfileStore store, int flags)
	{
		for (ElementData e : elements)
			e.load(context, store, flags);
	}

	public void reload()
	{
		for (ElementData e : elements)
			e.refresh();
	}

	// makes every element view again
	public void rebuild()
	{
		// Views are released first so layoutScene, which keeps existing views, makes new ones.
		// With no parent, the elements are only released.
		clear();
		if (parent != null)
			layoutScene(getWidth(), getHeight(), false, "rebuild");
	}

	// takes the element views out of the parent
	public void clear()
	{
		for (ElementData e : elements)
			e.release();
	}

	public void release()
	{
		// After release the scene runs no element tasks, since onElementEvent needs both running
		// and a context.
		clear();
		context = null;
		running = false;
	}

	public void checkProblems(PackageManager pm, ProfileStore store)
	{
		for (ElementData e : elements)
			e.checkProblems(pm, store);
	}

	// --- running

	void setRunning(boolean running)
	{
		this.running = running;
	}

	boolean isRunning()
	{
		return running;
	}

	// an event of a shown element: SceneManager runs its task (in the editor nothing runs)
	void onElementEvent(ElementData element, int eventIndex, String[] values)
	{
		// In the editor running stays false, so events are dropped here.
		if (running && context != null)
			SceneManager.runElementTask(context, this, element, eventIndex, values);
	}

	// where exported and imported scene files are kept
	public static File getExportDir()
	{
		return new File(Utils.getStorageDir(), "scenes");
	}

	// --- how a scene is shown

	public static boolean isFullWindow(OverlayType type)
	{
		return type == OverlayType.ActivityFullWindow;
	}

	public static boolean isDialogType(OverlayType type)
	{
		// Both dialog overlay types count: with and without dimming behind.
		return type == OverlayType.Dialog || type == OverlayType.DialogDimBehind;
	}
}
