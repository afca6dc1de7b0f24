/*
 * Holds one scene element's data and, while the element is shown, drives its views. The
 * constructor picks the type's arg table and event list once, and every per-index lookup (kind,
 * flags, labels, task ids, filters) indexes into those arrays. Geometry is kept per orientation;
 * the no-argument accessors use the row chosen by setOrientation, and those setters and scaleTo
 * call position to move the views. attachViews makes the display and sets its input mode, load
 * fills in images or web content, and refresh copies the args into the display and places it. pack
 * and the reading constructor share the same keys, and fromData picks the subclass by type.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * One scene element: its type, its typed args (arg 0 is its name; the rest as its type's table
 * below says), one task per event of its type (a task id, -1 for none, and an event filter where
 * the event has one), flags (pinned, visible, focusable, background layer) and its place in the
 * scene for each orientation (left, top, width and height in pixels; -1 while not set). While
 * shown, it has a view of its type (display) and a frame view drawing its border.
 */
public class ElementData extends ArgHolder
{
	// arg kinds, as the element editor shows them
	static final int KIND_INT = 0, KIND_STRING = 1, KIND_BOOL = 3, KIND_IMAGE = 4, KIND_SCENE = 6;

	// ArgDef flags
	static final int SLIDER = 1, BINDABLE = 2, VARS = 4, OPTIONAL = 8, VAR_BUTTON = 16;

	// choice lists of int args
	static final int NO_CHOICES = 0, CH_STROKE = 1, CH_SCROLL = 2, CH_FILL = 3, CH_PICKER = 4, CH_CONTENT = 5,
		CH_ICON_POS = 6, CH_SLIDER_ORI = 7, CH_MAP_TYPE = 8, CH_DISPLAY = 9, CH_ORIENTATION = 10;

	// the attach flag of a scene being edited: its views take no input
	static final int FLAG_EDITING = 2;

	/**
	 * How the element editor shows one value arg: its kind, the kind of text ("col", "font",
	 * "sename", "latlong", "url" or ""), for numbers the range, default and choice list, its
	 * lines of text and its flags.
	 */
	static final class ArgDef
	{
		/**
		 * min, max and def matter only for number args. choices holds one of the CH_ constants,
		 * and flags is a bitwise OR of SLIDER, BINDABLE, VARS, OPTIONAL and VAR_BUTTON.
		 */
		final int kind, min, max, def, choices, lines, flags;
		final String sub;

		ArgDef(int kind, String sub, int min, int max, int def, int choices, int lines, int flags)
		{
			this.kind = kind;
			this.sub = sub;
			this.min = min;
			this.max = max;
			this.def = def;
			this.choices = choices;
			this.lines = lines;
			this.flags = flags;
		}
	}

	/**
	 * The range and default stay zero because setDefault gives strings their own default.
	 */
	static ArgDef text(String sub, int lines, int flags)
	{
		return new ArgDef(KIND_STRING, sub, 0, 0, 0, NO_CHOICES, lines, flags);
	}

	/**
	 * A one-line number with no choice list. The range is what the editor gets from getMin and
	 * getMax.
	 */
	static ArgDef number(int min, int max, int def, int flags)
	{
		return new ArgDef(KIND_INT, "", min, max, def, NO_CHOICES, 1, flags);
	}

	/**
	 * def is an index into the list that getChoices returns. The 0-100 range is fixed whatever the
	 * list's length.
	 */
	static ArgDef choice(int choices, int def)
	{
		return new ArgDef(KIND_INT, "", 0, 100, def, choices, 1, 0);
	}

	/**
	 * For a bool, image or scene arg, where only the kind matters.
	 */
	static ArgDef kind(int kind)
	{
		return new ArgDef(kind, "", 0, 0, 0, NO_CHOICES, 1, 0);
	}

	/**
	 * ArgDef never changes after construction, so these shared instances can sit in several types'
	 * tables at once.
	 */
	private static final ArgDef NAME = text("sename", 1, 0);
	private static final ArgDef COLOUR = text("col", 1, VAR_BUTTON);
	private static final ArgDef FONT = text("font", 1, OPTIONAL);
	private static final ArgDef TEXT_SIZE = number(4, 200, 16, SLIDER | BINDABLE | VARS);

	// the value args of each type, by index; arg 0 is the name
	static ArgDef[] getArgDefs(ElementType type)
	{
		// Returns a fresh array on each call. Its length fixes how many value args an element has,
		// since the constructors fill indices 1 up to it. Every type without a case of its own
		// takes the default table, which getLabelsId labels with the properties labels.
		switch (type)
		{
		case TEXT:
			return new ArgDef[] { NAME, text("", 3, VARS | OPTIONAL | VAR_BUTTON), COLOUR, TEXT_SIZE, FONT,
				kind(KIND_BOOL), text("col", 1, OPTIONAL | VAR_BUTTON), choice(CH_SCROLL, 0) };
		case TEXTEDIT:
			return new ArgDef[] { NAME, text("", 3, VARS | OPTIONAL | VAR_BUTTON), COLOUR, TEXT_SIZE, FONT,
				text("", 1, VARS | OPTIONAL), kind(KIND_BOOL), kind(KIND_BOOL), number(1, 10, 1, SLIDER) };
		case IMAGE:
			return new ArgDef[] { NAME, kind(KIND_IMAGE), number(0, 255, 255, SLIDER | BINDABLE | VARS),
				text("col", 1, OPTIONAL | VAR_BUTTON) };
		case DOODLE:
			return new ArgDef[] { NAME, kind(KIND_IMAGE), number(0, 255, 255, SLIDER | BINDABLE | VARS),
				number(0, 200, 100, SLIDER) };
		case RECT:
		case OVAL:
			return new ArgDef[] { NAME, choice(CH_STROKE, 0), COLOUR, text("col", 1, VAR_BUTTON),
				number(0, 100, 0, SLIDER | BINDABLE | VARS), number(0, 255, 255, SLIDER), number(0, 100, 0, SLIDER),
				kind(KIND_BOOL) };
		case SLIDER:
			// Min, max and value span the whole int range. refresh subtracts the min from the
			// other two, so the seek bar itself counts from zero.
			return new ArgDef[] { NAME, choice(CH_SLIDER_ORI, 0), number(Integer.MIN_VALUE, Integer.MAX_VALUE, 0, VARS),
				number(Integer.MIN_VALUE, Integer.MAX_VALUE, 100, VARS), number(Integer.MIN_VALUE, Integer.MAX_VALUE, 0, VARS | OPTIONAL),
				kind(KIND_BOOL) };
		case PICKER:
			return new ArgDef[] { NAME, number(Integer.MIN_VALUE, Integer.MAX_VALUE, 0, VARS),
				number(Integer.MIN_VALUE, Integer.MAX_VALUE, 10, VARS), number(Integer.MIN_VALUE, Integer.MAX_VALUE, 0, VARS | OPTIONAL) };
		case MAP:
			return new ArgDef[] { NAME, choice(CH_MAP_TYPE, 0), text("latlong", 1, VARS) };
		case WEB:
			return new ArgDef[] { NAME, choice(CH_CONTENT, 0), text("url", 1, VARS | VAR_BUTTON), kind(KIND_BOOL) };
		case BUTTON:
			return new ArgDef[] { NAME, text("", 1, VARS | OPTIONAL | VAR_BUTTON), kind(KIND_IMAGE),
				choice(CH_ICON_POS, 0), COLOUR };
		case MENU:
			return new ArgDef[] { NAME, choice(CH_FILL, 0), text("", 1, VARS | OPTIONAL), choice(CH_PICKER, 0),
				kind(KIND_SCENE) };
		default:
			return new ArgDef[] { NAME, choice(CH_DISPLAY, 0), COLOUR, kind(KIND_IMAGE), choice(CH_ORIENTATION, 0),
				number(10, 60, 20, SLIDER), kind(KIND_BOOL), text("", 1, OPTIONAL) };
		}
	}

	// the events of each type, one task arg each
	static ElementEvent[] getEvents(ElementType type)
	{
		// An event's position in the returned array is its task index. taskIds, filters and the
		// "taskN" and "filterN" keys all go by that index, so reordering an array here would
		// attach stored tasks to other events.
		switch (type)
		{
		case TEXT:
			return new ElementEvent[] { ElementEvent.Tap, ElementEvent.LongTap, ElementEvent.Stroke, ElementEvent.LinkClick };
		case TEXTEDIT:
			return new ElementEvent[] { ElementEvent.TextChanged };
		case IMAGE:
		case DOODLE:
		case RECT:
		case OVAL:
			return new ElementEvent[] { ElementEvent.Tap, ElementEvent.LongTap, ElementEvent.Stroke };
		case SLIDER:
		case PICKER:
			return new ElementEvent[] { ElementEvent.ValueSelected };
		case MAP:
		case BUTTON:
			return new ElementEvent[] { ElementEvent.Tap, ElementEvent.LongTap };
		case WEB:
			return new ElementEvent[] { ElementEvent.PageLoaded, ElementEvent.LinkClick };
		case MENU:
			return new ElementEvent[] { ElementEvent.ItemSelected };
		default:
			return new ElementEvent[] { ElementEvent.Key, ElementEvent.IconClick, ElementEvent.ItemSelected };
		}
	}

	/**
	 * events, taskIds and filters are parallel arrays of one length, fixed when the element is
	 * built.
	 */
	private final ElementType type;
	private final ArgDef[] defs;
	private final ElementEvent[] events;
	private final int[] taskIds;
	private final EventFilter[] filters;

	// per Orientation ordinal: left, top, width, height
	private final int[][] geometry = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	/**
	 * The geometry row that the no-argument getters and setters use: 1 in landscape, otherwise 0.
	 */
	private int orientation = 0;
	/**
	 * The factor the stored geometry is already multiplied by. scaleTo rescales relative to it.
	 */
	private double scale = 1.0;
	private int screenWidth = 0, screenHeight = 0;

	private boolean pinned = false, visible = true, focusable = false, container = false;
	// an element kept inside this one and edited on the link tab
	private ElementData link = null;

	// while shown
	private View display = null;
	private FrameView frame = null;
	/**
	 * Set by setInputMode. While true, load skips web content.
	 */
	private boolean editing = false;
	private boolean dirty = true;
	/**
	 * The scene that fireEvent reports to. Without an owner, events are dropped.
	 */
	private Scene owner = null;

	/**
	 * Every task starts at -1 (none). Each event gets whatever filter EventFilter.create gives it,
	 * which may be null for events without one.
	 */
	private ElementData(ElementType type)
	{
		this.type = type;
		defs = getArgDefs(type);
		events = getEvents(type);
		taskIds = new int[events.length];
		Arrays.fill(taskIds, -1);
		filters = new EventFilter[events.length];
		for (int i = 0; i < events.length; i++)
			filters[i] = EventFilter.create(events[i]);
	}

	/**
	 * Arg 0 gets the name and each later arg its table default, so a new element has every arg
	 * set.
	 */
	public ElementData(ElementType type, String name)
	{
		this(type);
		setArg(0, name);
		for (int i = 1; i < defs.length; i++)
			setDefault(i);
	}

	public ElementData(BundleReader r)
	{
		this(ElementType.valueOf(r.getString("type")));
		readArgs(r);
		// readArgs fills only the args the bundle holds. Any arg whose type is still -1 is filled
		// here: arg 0 from the "name" key, and the rest with their defaults.
		if (getArgType(0) == -1)
			setArg(0, r.getString("name"));
		for (int i = 1; i < defs.length; i++)
			if (getArgType(i) == -1)
				setDefault(i);
		// Keys read "g" plus orientation plus slot. For example, "g12" is the width in row 1
		// (landscape) and "g00" the left in row 0.
		for (int o = 0; o < 2; o++)
			for (int g = 0; g < 4; g++)
				geometry[o][g] = r.getInt("g" + o + g, -1);
		// the geometry of an element packed by earlier code
		for (int g = 0; g < 4; g++)
			if (r.has("ltwh".substring(g, g + 1)))
				geometry[0][g] = geometry[1][g] = r.getInt("ltwh".substring(g, g + 1), -1);
		for (int i = 0; i < events.length; i++) {
			taskIds[i] = r.getInt("task" + i, -1);
			// A filter is read only where the event has one, so a stored filter for an event
			// without one is ignored.
			if (filters[i] != null && r.has("filter" + i))
				filters[i] = EventFilter.fromData(r.getReader("filter" + i));
		}
		// The keys and defaults mirror those pack writes.
		pinned = r.getBoolean("pin", false);
		visible = r.getBoolean("vis", true);
		focusable = r.getBoolean("foc", false);
		container = r.getBoolean("bg", false);
		// The linked element goes through fromData, so it gets the subclass of its own type.
		if (r.has("link"))
			link = fromData(r.getReader("link"));
	}

	/**
	 * Picks the class by the stored type name. valueOf throws IllegalArgumentException for a name
	 * that isn't an ElementType. Every type without a case here, BUTTON for example, becomes a
	 * plain ElementData.
	 */
	public static ElementData fromData(BundleReader r)
	{
		switch (ElementType.valueOf(r.getString("type")))
		{
		case TEXT: return new TextElement(r);
		case IMAGE: return new ImageElement(r);
		case DOODLE: return new DoodleElement(r);
		case MENU: return new PickerElement(r);
		case PROPERTIES: return new TaskArgs(r);
		default: return new ElementData(r);
		}
	}

	// a new element of the type, named after it, not yet placed
	public static ElementData create(Context context, ElementType type)
	{
		// Builds through a bundle holding only the type and name. Every arg therefore takes its
		// default, and the geometry stays -1 in both rows.
		BundleReader r = new BundleReader().put("type", type.name()).put("name", type.name());
		return fromData(r);
	}

	// the types an element can have (the scene's properties are not one)
	public static ElementType[] getTypes()
	{
		// Using PROPERTIES's ordinal as the length keeps exactly the constants declared before it.
		// Any constant declared after PROPERTIES would be left out too.
		return Arrays.copyOf(ElementType.values(), ElementType.PROPERTIES.ordinal());
	}

	public BundleReader pack(int flags)
	{
		// Writes the keys the reading constructor reads. "name" is written as well, so an element
		// can be rebuilt by a reader that finds arg 0 unset. The flags pass down to the filters
		// and to the link.
		BundleReader r = packArgs(flags).put("type", type.name()).put("name", getName());
		for (int o = 0; o < 2; o++)
			for (int g = 0; g < 4; g++)
				r.put("g" + o + g, geometry[o][g]);
		for (int i = 0; i < events.length; i++) {
			r.put("task" + i, taskIds[i]);
			if (filters[i] != null)
				r.put("filter" + i, filters[i].pack(flags));
		}
		return r.put("pin", pinned).put("vis", visible).put("foc", focusable).put("bg", container)
			.put("link", link == null ? null : link.pack(flags));
	}

	/**
	 * Numbers take the table default, colour texts opaque black, other texts an empty string, and
	 * bools false. Images get a blank ArgImage, and any other kind (the scene arg) a packed empty
	 * Scene.
	 */
	private void setDefault(int i)
	{
		ArgDef d = defs[i];
		if (d.kind == KIND_INT)
			setArg(i, d.def);
		else if (d.kind == KIND_STRING)
			setArg(i, d.sub.equals("col") ? "#FF000000" : "");
		else if (d.kind == KIND_BOOL)
			setArg(i, false);
		else if (d.kind == KIND_IMAGE)
			setImageArg(i, new ArgImage());
		else
			setBundleArg(i, new Scene().pack(0).toBundle());
	}

	// --- type

	public ElementType getType()
	{
		return type;
	}

	public boolean isType(ElementType t)
	{
		return type == t;
	}

	public static boolean isSupported(ElementType type)
	{
		return type != ElementType.PROPERTIES;
	}

	// types not offered when a scene is edited as the arg of another one
	public static boolean isRestricted(ElementType type)
	{
		return type == ElementType.MAP || type == ElementType.WEB;
	}

	// the theme attr of the type's icon in the add menu
	public static int getIcon(ElementType type)
	{
		switch (type)
		{
		case TEXT: case TEXTEDIT: return R.attr.iconEdit;
		case IMAGE: case DOODLE: return R.attr.iconIcon;
		case RECT: case OVAL: return R.attr.iconFullscreen;
		case MAP: return R.attr.iconPlace;
		case BUTTON: return R.attr.iconAccept;
		default: return R.attr.iconAdd;
		}
	}

	// types whose arg 3 shows 100 below its stored value
	static boolean hasOffsetArg(ElementType type)
	{
		return type == ElementType.DOODLE;
	}

	public boolean isProperties()
	{
		return type == ElementType.PROPERTIES;
	}

	/**
	 * An unchecked cast. fromData makes PROPERTIES elements TaskArgs, so it holds whenever
	 * isProperties is true.
	 */
	public TaskArgs asProperties()
	{
		return (TaskArgs) this;
	}

	public boolean isShape()
	{
		return type == ElementType.RECT || type == ElementType.OVAL;
	}

	// a web element: arg 1 says where its content comes from
	public boolean hasContentMode()
	{
		return type == ElementType.WEB;
	}

	public boolean isListBuilder()
	{
		return type == ElementType.MENU;
	}

	public ListBuilderElement asListBuilder()
	{
		// An unchecked cast that throws ClassCastException unless this object is a
		// ListBuilderElement.
		return (ListBuilderElement) this;
	}

	public boolean hasFillType()
	{
		return type == ElementType.MENU;
	}

	public ElementArgSet getFillSettings()
	{
		// An unchecked cast, like asListBuilder. Check hasFillType first.
		return (ElementArgSet) this;
	}

	public PickerElement getPicker()
	{
		// fromData makes MENU elements PickerElements. For any other type this cast throws.
		return (PickerElement) this;
	}

	// holds a scene arg (the menu's item layout) and takes its width from it
	public boolean holdsScene()
	{
		return type == ElementType.MENU;
	}

	// its items can be picked (it takes its width and height from its scene arg)
	public boolean isPicker()
	{
		return this instanceof PickerElement;
	}

	// the title of the list-builder tab: the number of items
	public String getListTitle(Resources res)
	{
		// Casts to ListBuilderElement, so it may be called only on list builders.
		return res.getString(R.string.list_items_n, ((ListBuilderElement) this).getItemCount());
	}

	public String getHelpFile()
	{
		// For example, type TEXT gives "element_text.html".
		return "element_" + type.name().toLowerCase() + ".html";
	}

	// --- name and flags

	public String getName()
	{
		return getStringArg(0).getValue();
	}

	public boolean isPinned()
	{
		return pinned;
	}

	public void setPinned(boolean pinned)
	{
		this.pinned = pinned;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		// Hidden elements use INVISIBLE, not GONE, so they keep their space in the layout.
		// attachViews does the same.
		if (display != null)
			display.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public boolean isFocusable()
	{
		return focusable;
	}

	public void setFocusable(boolean focusable)
	{
		this.focusable = focusable;
	}

	// the scene's background layer: it fills the scene and is drawn behind the other elements
	public boolean isContainer()
	{
		return container;
	}

	public void setContainer(boolean container)
	{
		this.container = container;
	}

	// a background layer can't be deleted, copied or moved in depth
	public boolean isLocked()
	{
		return container;
	}

	public boolean hasLink()
	{
		return link != null;
	}

	public ElementData getLink()
	{
		return link;
	}

	void setLink(ElementData link)
	{
		this.link = link;
	}

	// --- value args

	public int getValueCount()
	{
		// The count includes arg 0, the name.
		return defs.length;
	}

	public int getArgKind(int i)
	{
		return defs[i].kind;
	}

	public String getArgSubType(int i)
	{
		return defs[i].sub;
	}

	public boolean usesSlider(int i)
	{
		return (defs[i].flags & SLIDER) != 0;
	}

	// a number that can be bound to a variable instead
	public boolean isBindable(int i)
	{
		return (defs[i].flags & BINDABLE) != 0;
	}

	public boolean acceptsVariables(int i)
	{
		return (defs[i].flags & VARS) != 0;
	}

	public boolean isOptional(int i)
	{
		return (defs[i].flags & OPTIONAL) != 0;
	}

	// the variable button, unless the editor's flag 0x100 (editing from an action) hides it
	public boolean wantsVarButton(int i, int flags)
	{
		return (defs[i].flags & VAR_BUTTON) != 0 && (flags & 0x100) == 0;
	}

	public int getLines(int i)
	{
		return defs[i].lines;
	}

	public int getMin(int i)
	{
		return defs[i].min;
	}

	public int getMax(int i)
	{
		return defs[i].max;
	}

	public int getDefault(int i)
	{
		return defs[i].def;
	}

	/**
	 * The label array is indexed like the arg table, so entry i names arg i.
	 */
	public String getArgLabel(Resources res, int i)
	{
		return res.getStringArray(getLabelsId())[i];
	}

	private int getLabelsId()
	{
		switch (type)
		{
		case TEXT: return R.array.element_args_text;
		case TEXTEDIT: return R.array.element_args_textedit;
		case IMAGE: return R.array.element_args_image;
		case DOODLE: return R.array.element_args_doodle;
		case RECT: case OVAL: return R.array.element_args_shape;
		case SLIDER: return R.array.element_args_slider;
		case PICKER: return R.array.element_args_picker;
		case MAP: return R.array.element_args_map;
		case WEB: return R.array.element_args_web;
		case BUTTON: return R.array.element_args_button;
		case MENU: return R.array.element_args_menu;
		default: return R.array.element_args_properties;
		}
	}

	// the labels of a choice arg, or null for a number
	public String[] getChoices(Resources res, int i)
	{
		// Lists built from enums show the constants' names in declaration order, so a stored
		// choice is that constant's ordinal. The other lists come from string arrays or the
		// widgets' own labels.
		switch (defs[i].choices)
		{
		case CH_STROKE: return names(StrokeMode.values());
		case CH_SCROLL: return names(TextScroll.values());
		case CH_FILL: return names(FillType.values());
		case CH_PICKER: return names(ArgPicker.values());
		case CH_CONTENT: return names(ContentMode.values());
		case CH_ICON_POS: return MyButton.getLabels(res);
		case CH_SLIDER_ORI: return MySeekBar.getLabels(res);
		case CH_MAP_TYPE: return res.getStringArray(R.array.map_types);
		case CH_DISPLAY: return res.getStringArray(R.array.scene_display_modes);
		case CH_ORIENTATION: return res.getStringArray(R.array.scene_orientations);
		default: return null;
		}
	}

	private static String[] names(Enum<?>[] values)
	{
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++)
			names[i] = values[i].name();
		return names;
	}

	// the int arg's number (its default while it holds a variable)
	int getInt(int i)
	{
		ArgItem item = getIntArg(i);
		// For example, a TEXT element whose size arg holds a variable reads as 16, the TEXT_SIZE
		// default.
		return item.isSet() ? item.getValue() : defs[i].def;
	}

	String getString(int i)
	{
		String s = getStringArg(i).getValue();
		// Null reads as an empty string, so callers can pass the result straight to views and
		// parsers.
		return s == null ? "" : s;
	}

	public Scene getSceneArg(int i)
	{
		// Builds a new Scene from the stored bundle on each call. Changes to that Scene stick only
		// when written back with setSceneArg.
		return new Scene(new BundleReader(getBundleArg(i).getBundle()));
	}

	public void setSceneArg(int i, Scene scene)
	{
		setBundleArg(i, scene.pack(0).toBundle());
	}

	public void setWidthFromScene(Scene scene)
	{
		// Writes only the current orientation's row and repositions the views.
		setWidth(scene.getWidth());
	}

	public void setSizeFromScene(Scene scene)
	{
		setWidth(scene.getWidth());
		setHeight(scene.getHeight());
	}

	// --- events and their tasks

	public int getEventCount()
	{
		return events.length;
	}

	public ElementEvent[] getEvents()
	{
		return events;
	}

	// the index of the event's task arg, or -1 when the type has no such event
	public int getEventIndex(ElementEvent event)
	{
		for (int i = 0; i < events.length; i++)
			if (events[i] == event)
				return i;
		return -1;
	}

	// the string ids of the events' names, by task arg
	public int[] getEventLabels()
	{
		int[] ids = new int[events.length];
		for (int i = 0; i < events.length; i++)
			ids[i] = getEventLabel(events[i]);
		return ids;
	}

	static int getEventLabel(ElementEvent event)
	{
		switch (event)
		{
		case Tap: return R.string.event_tap;
		case LongTap: return R.string.event_long_tap;
		case ValueSelected: return R.string.event_value_selected;
		case ItemSelected: return R.string.event_item_selected;
		case Key: return R.string.event_key;
		case IconClick: return R.string.event_icon_click;
		case Stroke: return R.string.event_stroke;
		case LinkClick: return R.string.event_link_click;
		case TextChanged: return R.string.event_text_changed;
		default: return R.string.event_page_loaded;
		}
	}

	// the local variables the event's task is given
	public ArrayList<String> getEventVariables(int i)
	{
		// i is the task index. Key and IconClick fall to the default and get an empty list.
		switch (events[i])
		{
		case Tap: case LongTap: return list("%tap_x", "%tap_y");
		case ValueSelected: return list("%new_val");
		case ItemSelected: return list("%tap_label", "%tap_index");
		case Stroke: return list("%stroke_dir", "%stroke_len");
		case LinkClick: case PageLoaded: return list("%url");
		case TextChanged: return list("%new_val", "%old_val");
		default: return list();
		}
	}

	// those of the event, none when the type hasn't it
	public ArrayList<String> getEventVariables(ElementEvent event)
	{
		int i = getEventIndex(event);
		return i == -1 ? list() : getEventVariables(i);
	}

	private static ArrayList<String> list(String... names)
	{
		// Returns a mutable ArrayList, so callers may add to it.
		return new ArrayList<>(Arrays.asList(names));
	}

	public boolean hasTask(int i)
	{
		// -1 means no task, the value every constructor starts from.
		return taskIds[i] != -1;
	}

	public int getTaskId(int i)
	{
		return taskIds[i];
	}

	public void setTaskId(int i, int taskId)
	{
		taskIds[i] = taskId;
	}

	public boolean hasFilter(int i)
	{
		return filters[i] != null;
	}

	public EventFilter getFilter(int i)
	{
		return filters[i];
	}

	public void setFilter(int i, EventFilter filter)
	{
		filters[i] = filter;
	}

	// --- geometry (of the orientation in use, at the current scale)

	public void setOrientation(int configOrientation)
	{
		// Takes a Configuration orientation. Only ORIENTATION_LANDSCAPE selects row 1; portrait,
		// square and undefined all use row 0. The link is switched too, so both read the same row.
		// Nothing is repositioned here.
		orientation = (configOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) ? 1 : 0;
		if (link != null)
			link.setOrientation(configOrientation);
	}

	/**
	 * These read and write the given orientation's row and, unlike the no-argument setters below,
	 * never move the views.
	 */
	public int getWidth(Orientation o)
	{
		return geometry[o.ordinal()][2];
	}

	public void setWidth(Orientation o, int width)
	{
		geometry[o.ordinal()][2] = width;
	}

	public int getHeight(Orientation o)
	{
		return geometry[o.ordinal()][3];
	}

	public void setHeight(Orientation o, int height)
	{
		geometry[o.ordinal()][3] = height;
	}

	public int getLeft(Orientation o)
	{
		return geometry[o.ordinal()][0];
	}

	public void setLeft(Orientation o, int left)
	{
		geometry[o.ordinal()][0] = left;
	}

	public int getTop(Orientation o)
	{
		return geometry[o.ordinal()][1];
	}

	public void setTop(Orientation o, int top)
	{
		geometry[o.ordinal()][1] = top;
	}

	public boolean hasLeft()
	{
		// -1 marks a value not yet set in the current row.
		return geometry[orientation][0] != -1;
	}

	public boolean hasTop()
	{
		return geometry[orientation][1] != -1;
	}

	public boolean hasWidth()
	{
		return geometry[orientation][2] != -1;
	}

	public boolean hasHeight()
	{
		return geometry[orientation][3] != -1;
	}

	public int getLeft()
	{
		return geometry[orientation][0];
	}

	public void setLeft(int left)
	{
		// Each no-argument setter moves the views at once through position.
		geometry[orientation][0] = left;
		position();
	}

	public int getTop()
	{
		return geometry[orientation][1];
	}

	public void setTop(int top)
	{
		geometry[orientation][1] = top;
		position();
	}

	public int getWidth()
	{
		return geometry[orientation][2];
	}

	public void setWidth(int width)
	{
		geometry[orientation][2] = width;
		position();
	}

	public int getHeight()
	{
		return geometry[orientation][3];
	}

	public void setHeight(int height)
	{
		geometry[orientation][3] = height;
		position();
	}

	public int getRight()
	{
		// Unset values add in as -1. For example, left 10 with an unset width gives 9, so check
		// hasWidth first.
		return getLeft() + getWidth();
	}

	public int getBottom()
	{
		return getTop() + getHeight();
	}

	public Rect getRect()
	{
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	// the point is on the element, its right and bottom edges excluded
	public boolean containsPoint(int x, int y)
	{
		// For example, left 10 and width 50 take x from 10 to 59; 60 is outside.
		return x >= getLeft() && x < getRight() && y >= getTop() && y < getBottom();
	}

	// the default size in a view of the size: a third of it across, a row of text high (a
	// background layer fills it)
	public int fitToWidth(int viewWidth)
	{
		// For example, a 900-pixel view gives 300, and a 90-pixel view gives the floor of 40.
		return container ? viewWidth : Math.max(40, viewWidth / 3);
	}

	public int fitToHeight(int viewHeight)
	{
		// Shapes, images and menus get a quarter of the height, at least 40. For example, 800
		// gives 200 and 100 gives 40. Other types get a fixed 60.
		return container ? viewHeight : (isShape() || isType(ElementType.IMAGE) || isType(ElementType.MENU)) ? Math.max(40, viewHeight / 4) : 60;
	}

	// the size of the scene the element was last placed in
	public void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
	}

	public double getScale()
	{
		return scale;
	}

	// scales the geometry of both orientations to the new scale; returns the old one
	public double scaleTo(double newScale)
	{
		// Multiplies each set value by new scale over old and rounds, leaving -1 slots unset. For
		// example, a width of 300 at scale 1.0 becomes 450 at 1.5. An equal scale changes nothing
		// and skips position.
		double old = scale;
		if (newScale != scale) {
			for (int[] g : geometry)
				for (int i = 0; i < 4; i++)
					if (g[i] != -1)
						g[i] = (int) Math.round(g[i] * newScale / scale);
			scale = newScale;
			position();
		}
		return old;
	}

	// --- views

	public boolean hasDisplay()
	{
		return display != null;
	}

	public View getDisplay()
	{
		return display;
	}

	// takes over the display of the element this one replaces
	public void setDisplay(View display)
	{
		// A ShapeView is pointed at this element, so it draws from this element's args from now
		// on.
		this.display = display;
		if (display instanceof ShapeView)
			((ShapeView) display).element = this;
	}

	public View getView()
	{
		return display;
	}

	public View getFrame()
	{
		return frame;
	}

	public void setFrame(View frame)
	{
		// The cast throws unless the view is a FrameView.
		this.frame = (FrameView) frame;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
		if (dirty && display != null)
			display.invalidate();
	}

	public void setBorderColour(int colour)
	{
		if (frame != null)
			frame.setColour(colour);
	}

	void setOwner(Scene owner)
	{
		this.owner = owner;
	}

	/**
	 * Gives the element its views: the frame (made by Scene.createView) and a display of its type.
	 * With flag FLAG_EDITING (the scene editor) the display takes no input.
	 */
	public void attachTo(Activity activity, View frameView, int flags)
	{
		attachViews(activity, frameView, flags);
	}

	void attachViews(Context context, View frameView, int flags)
	{
		// Order matters here. The frame must be set before refresh, whose position call places it
		// too. The display must exist before setInputMode and refresh touch it.
		frame = (FrameView) frameView;
		display = makeView(context);
		display.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		setInputMode(flags);
		refresh();
	}

	// with FLAG_EDITING the display takes no input; otherwise its input makes the element's events
	void setInputMode(int flags)
	{
		// Listeners are added only outside the editor. Editing also turns off click, long click,
		// focus and enabled on the display.
		editing = (flags & FLAG_EDITING) != 0;
		display.setClickable(!editing);
		display.setLongClickable(!editing);
		display.setFocusable(!editing);
		display.setEnabled(!editing);
		if (!editing)
			listen(display);
	}

	// the scale the geometry is already at
	void setScaleOnly(double scale)
	{
		this.scale = scale;
	}

	// the view of the element's type
	View makeView(Context context)
	{
		// Types without a case get a TextView, which refresh's default branch fills through
		// getDisplayText.
		switch (type)
		{
		case TEXTEDIT:
			return new EditText(context);
		case SLIDER:
			return new MySeekBar(context);
		case PICKER:
			return new NumberPicker(context);
		case MAP:
			return new MapView(context);
		case WEB:
			return new WebView(context);
		case BUTTON:
			return new MyButton(context);
		case RECT:
		case OVAL:
			return new ShapeView(context, this);
		default:
			return new TextView(context);
		}
	}

	// the running scene hears the display's input
	void listen(View view)
	{
		// A listener is set only for events the type has; a WEB display, for example, gets no
		// click listener. Any SeekBar gets the slider listener.
		if (getEventIndex(ElementEvent.Tap) != -1)
			view.setOnClickListener(new TapListener(this));
		if (getEventIndex(ElementEvent.LongTap) != -1)
			view.setOnLongClickListener(new TapListener(this));
		if (view instanceof SeekBar)
			((SeekBar) view).setOnSeekBarChangeListener(new TapListener(this));
	}

	// the event happened on the shown element: its task runs, with the variables given
	void fireEvent(ElementEvent event, String... values)
	{
		// Does nothing when the type lacks the event or no owner is set.
		int i = getEventIndex(event);
		if (i != -1 && owner != null)
			owner.onElementEvent(this, i, values);
	}

	// puts the args into the display
	void refresh()
	{
		if (display == null)
			return;
		// Each branch casts display to the view makeView made for the type, so the two switches
		// must agree.
		switch (type)
		{
		case BUTTON:
			((MyButton) display).setText(getString(1));
			((MyButton) display).setTextColor(parseColour(getString(4)));
			((MyButton) display).setBitmapPos(BitmapPosition.values()[Math.min(getInt(3), BitmapPosition.values().length - 1)]);
			break;
		case TEXTEDIT:
			((TextView) display).setText(getString(1));
			((TextView) display).setTextColor(parseColour(getString(2)));
			((TextView) display).setTextSize(getInt(3));
			break;
		case SLIDER:
			((SeekBar) display).setMax(getInt(3) - getInt(2));
			((SeekBar) display).setProgress(getInt(4) - getInt(2));
			((MySeekBar) display).setOrientation(SeekBarOrientation.values()[getInt(1)]);
			((MySeekBar) display).setMyMin(getInt(2));
			((MySeekBar) display).setShowValues(getBoolArg(5).isOn());
			break;
		case PICKER:
			((NumberPicker) display).setMinValue(getInt(1));
			((NumberPicker) display).setMaxValue(getInt(2));
			((NumberPicker) display).setValue(getInt(3));
			break;
		case RECT:
		case OVAL:
			display.invalidate();
			break;
		case MAP:
		case WEB:
		case IMAGE:
		case DOODLE:
			break;
		// TEXT, and types without a case of their own, show getDisplayText. Only TEXT also takes
		// its colour and size from args 2 and 3.
		default:
			((TextView) display).setText(getDisplayText());
			if (type == ElementType.TEXT) {
				((TextView) display).setTextColor(parseColour(getString(2)));
				((TextView) display).setTextSize(getInt(3));
			}
			break;
		}
		// Ends by placing the views, so every arg change also reapplies the geometry.
		position();
	}

	// the text a plain text display shows
	String getDisplayText()
	{
		return type == ElementType.TEXT ? getString(1) : getName();
	}

	static int parseColour(String colour)
	{
		try {
			// A string that parseColor rejects with IllegalArgumentException, such as "#12",
			// becomes black.
			return Color.parseColor(colour);
		}
		catch (IllegalArgumentException e) {
			return Color.BLACK;
		}
	}

	// puts the views where the geometry says
	void position()
	{
		// Does nothing until both width and height are set in the current row, so an element not
		// yet placed keeps whatever layout it had.
		if (display == null || !hasWidth() || !hasHeight())
			return;
		place(display);
		if (frame != null)
			place(frame);
	}

	private void place(View v)
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getWidth(), getHeight());
		// Negative left or top become margins of 0. For example, left -20 places the view at the
		// container's edge with its full width.
		lp.leftMargin = Math.max(0, getLeft());
		lp.topMargin = Math.max(0, getTop());
		v.setLayoutParams(lp);
	}

	// adds the views to the container (null: takes them out of theirs)
	public void setParentView(ViewGroup parent)
	{
		// Removes first, so calling it twice with one parent never adds the views twice. The frame
		// is added after the display, so it draws over it.
		removeViews();
		if (parent != null && display != null) {
			parent.addView(display);
			if (frame != null)
				parent.addView(frame);
			position();
		}
	}

	void removeViews()
	{
		// Takes each view out of whatever ViewGroup holds it, not only the one setParentView gave.
		for (View v : new View[] { display, frame })
			if (v != null && v.getParent() instanceof ViewGroup)
				((ViewGroup) v.getParent()).removeView(v);
	}

	// drops the views
	void release()
	{
		removeViews();
		// After this, setParentView adds nothing until attachViews makes new views.
		display = null;
		frame = null;
	}

	/**
	 * Fills the display with what the args point at (images, content). The flags are those the
	 * scene was attached with.
	 */
	public void load(Context context, ProfileStore store, int flags)
	{
		if (display == null)
			return;
		if (type == ElementType.BUTTON) {
			ArgImage icon = getImageArg(2);
			// Images load at the element's size, at least 1 by 1, since unset sizes are -1. Only a
			// BitmapDrawable becomes the button's icon.
			Drawable d = icon.isBlank() ? null : ResourceCache.load(context, icon, Math.max(1, getWidth()), Math.max(1, getHeight()));
			if (d instanceof android.graphics.drawable.BitmapDrawable)
				((MyButton) display).setIcon(((android.graphics.drawable.BitmapDrawable) d).getBitmap());
		}
		else if (display instanceof ImageView) {
			// Covers ImageView displays such as DoodleElement's, showing arg 1, or nothing when
			// that image is blank.
			ArgImage image = getImageArg(1);
			((ImageView) display).setImageDrawable(image.isBlank() ? null : ResourceCache.load(context, image, Math.max(1, getWidth()), Math.max(1, getHeight())));
		}
		else if (type == ElementType.WEB && !editing) {
			ContentMode mode = ContentMode.values()[Math.min(getInt(1), ContentMode.values().length - 1)];
			if (mode == ContentMode.Direct)
				((WebView) display).loadData(getString(2), "text/html", "UTF-8");
			else if (!TextUtils.isEmpty(getString(2)))
				((WebView) display).loadUrl(mode == ContentMode.File ? "file://" + getString(2) : getString(2));
		}
		// Copies the args into the display and places it once the content is set.
		refresh();
	}

	/**
	 * Logs what the element points at that is gone: a task of one of its events that the store no
	 * longer has.
	 */
	public void checkProblems(PackageManager pm, ProfileStore store)
	{
		// Only ids of 0 and up are looked up, so -1 (no task) is never reported.
		for (int i = 0; i < taskIds.length; i++)
			if (taskIds[i] >= 0 && store.getTask(taskIds[i]) == null)
				Logger.warn("ElementData", getName() + ": " + events[i] + ": no task " + taskIds[i]);
	}

	/**
	 * The element's border in the editor: a rectangle of the border colour over the display.
	 */
	static class FrameView extends View
	{
		private final Paint paint = new Paint();

		FrameView(Context context)
		{
			super(context);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			// Transparent until setColour, so an element shows no border unless the editor sets a
			// colour.
			paint.setColor(Color.TRANSPARENT);
		}

		void setColour(int colour)
		{
			paint.setColor(colour);
			invalidate();
		}

		int getColour()
		{
			return paint.getColor();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// The rect sits 1 pixel in from each edge, so more of the 3-pixel stroke, which is
			// centred on that line, falls inside the view.
			canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
		}
	}

	/**
	 * The display of a rectangle or oval element: filled with arg 2's colour, stroked with arg
	 * 3's unless the stroke mode is None.
	 */
	static class ShapeView extends View
	{
		private ElementData element;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ShapeView(Context context, ElementData element)
		{
			super(context);
			this.element = element;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// Arg 6 is the corner radius, which ovals ignore. The fill takes its alpha from the
			// colour itself, because setColor resets the alpha left by the previous draw's stroke.
			float radius = element.getInt(6);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(parseColour(element.getString(2)));
			draw(canvas, radius);
			// The stroke is drawn only when the mode isn't None and width arg 4 is above 0. It
			// uses arg 3's colour at alpha arg 5.
			if (element.getInt(1) != StrokeMode.None.ordinal() && element.getInt(4) > 0) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(element.getInt(4));
				paint.setColor(parseColour(element.getString(3)));
				paint.setAlpha(element.getInt(5));
				draw(canvas, radius);
			}
		}

		private void draw(Canvas canvas, float radius)
		{
			if (element.isType(ElementType.OVAL))
				canvas.drawOval(0, 0, getWidth(), getHeight(), paint);
			else
				canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
		}
	}

	/**
	 * Hears taps, long taps and slider moves on the display of a shown element.
	 */
	static class TapListener implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener
	{
		private final ElementData element;

		TapListener(ElementData element)
		{
			this.element = element;
		}

		@Override
		public void onClick(View v)
		{
			// A click gives no point, so %tap_x and %tap_y get the view's centre. For example, a
			// 200 by 60 view gives 100 and 30.
			element.fireEvent(ElementEvent.Tap, String.valueOf(v.getWidth() / 2), String.valueOf(v.getHeight() / 2));
		}

		@Override
		public boolean onLongClick(View v)
		{
			element.fireEvent(ElementEvent.LongTap, String.valueOf(v.getWidth() / 2), String.valueOf(v.getHeight() / 2));
			return true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Adds min arg 2 back, undoing refresh's shift. With min -10, a progress of 30 reports
			// 20.
			element.fireEvent(ElementEvent.ValueSelected, String.valueOf(seekBar.getProgress() + element.getInt(2)));
		}
	}

	// --- the actions that work on an element

	static final int TYPE_NAME_ID = 60000;

	// the codes of the actions that work on an element of a type
	public static int[] getActionCodes(ElementType type)
	{
		// Codes 65, 67 and 69 are in every list. A leading code, where a type has one, is shared
		// only by the types listed with it.
		switch (type)
		{
		case TEXT:
		case TEXTEDIT:
			return new int[] {51, 65, 67, 69};
		case WEB:
			return new int[] {53, 65, 67, 69};
		case MAP:
			return new int[] {64, 65, 67, 69};
		default:
			return new int[] {65, 67, 69};
		}
	}

	// the element types an action code works on
	public static Set<ElementType> getElementTypes(int actionCode)
	{
		// Inverts getActionCodes by scanning every ElementType constant, PROPERTIES included. For
		// example, 53 gives only WEB, 65 gives every type, and a code found nowhere gives an empty
		// set.
		Set<ElementType> types = EnumSet.noneOf(ElementType.class);
		for (ElementType type : ElementType.values())
			for (int code : getActionCodes(type))
				if (code == actionCode)
					types.add(type);
		return types;
	}

	// its name, a hidden id
	public static String getTypeName(Resources res, ElementType type)
	{
		// The id is 60000 plus the ordinal, so StringResources must hold the names in ElementType
		// order. For example, ordinal 3 reads id 60003.
		return StringResources.getString(res, TYPE_NAME_ID + type.ordinal());
	}
}
