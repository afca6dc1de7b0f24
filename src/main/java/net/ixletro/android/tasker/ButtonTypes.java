/*
 * Builds one CodeTable of event codes in a static block and answers every lookup about an event
 * from it. Each add call records a code's category, flag bits, argument spec text and the
 * broadcast actions that raise it, and returns the entry so that a data scheme can be set on it.
 * The flag getters test bits on the entry, the arg getters read the per-arg info, and the
 * broadcast getters give the monitor what to register. Button-click events get their view class
 * index from fromClassName and their accessibility event mask from getAccessFlags.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The registry of event codes (the codes of the event context, ExtraSource): for each code its
 * category, whether it takes a priority and can abort the broadcast, the broadcasts that raise it,
 * and its args as EventEdit shows them and MonitorService sets them. Names and labels are hidden:
 * they show as placeholders. Plugin events are added under CodeNames' codes when it reads the plugins.
 */
public class ButtonTypes
{
	// an event's flags
	static final int PRIORITY = 1, ABORT = 2, ACCESSIBILITY = 4, SPECIAL_ACCESS = 8, MANIFEST_RECEIVER = 16;

	// the category of file events and of the events that are checked once on opening
	static final int CATEGORY_FILE = 30, CATEGORY_PLUGIN = 90;

	// fromClassName for a class that is no known button
	static final int UNKNOWN_BUTTON = 99;
	/**
	 * A class's index here is the stored choice of event 462's arg 1, so entries must keep their
	 * order and new ones go at the end.
	 */
	private static final String[] buttonClasses = { "android.widget.Button", "android.widget.ImageButton",
		"android.widget.CheckBox", "android.widget.ToggleButton", "android.widget.RadioButton",
		"android.widget.Switch", "android.widget.CompoundButton", "android.widget.ImageView", "android.widget.TextView" };
	/**
	 * Registered as the broadcast of event 462 and matched by handlesAction, so both read this one
	 * constant.
	 */
	private static final String BUTTON_ACTION = "net.ixletro.android.tasker.ACCESSY";

	static final CodeTable table = new CodeTable("#e");

	static {
		// Several codes can share a broadcast, such as 2005 and 2010 here, so an action alone does
		// not identify the event.
		add(7, 10, PRIORITY | ABORT, "c3 s:p s:t", "net.ixletro.android.tasker.SMSUM");
		// add returns the entry, so the data scheme the broadcast must carry is set on it in the
		// same statement.
		add(8, 10, PRIORITY | ABORT, "s:p i0,65535,U s", "android.intent.action.DATA_SMS_RECEIVED").scheme = "sms";
		add(2003, 10, PRIORITY, "s:p", "net.ixletro.android.tasker.MCALLMYUM");
		add(2005, 10, PRIORITY, "s:p", "net.ixletro.android.tasker.SMSEY");
		add(2010, 10, PRIORITY, "s:p", "net.ixletro.android.tasker.SMSEY");
		add(134, 20, PRIORITY, "s:f i", Intent.ACTION_MEDIA_MOUNTED).scheme = "file";
		add(135, 20, PRIORITY, "", Intent.ACTION_MEDIA_UNMOUNTED).scheme = "file";
		add(136, 20, PRIORITY, "", Intent.ACTION_MEDIA_REMOVED).scheme = "file";
		// Codes 203, 205 and 206 all listen to the battery broadcast and differ only by code.
		add(203, 20, PRIORITY, "", Intent.ACTION_BATTERY_CHANGED);
		add(205, 20, PRIORITY, "", Intent.ACTION_BATTERY_CHANGED);
		add(206, 20, PRIORITY, "", Intent.ACTION_BATTERY_CHANGED);
		add(208, 20, PRIORITY, "", Intent.ACTION_SCREEN_ON);
		add(210, 20, PRIORITY, "", Intent.ACTION_SCREEN_OFF);
		add(1000, 20, PRIORITY, "", Intent.ACTION_USER_PRESENT);
		// MANIFEST_RECEIVER takes this event out of isReceiverCode and puts it into
		// getReceiverCodes.
		add(411, 20, PRIORITY | MANIFEST_RECEIVER, "", Intent.ACTION_BOOT_COMPLETED);
		add(413, 20, PRIORITY, "", Intent.ACTION_SHUTDOWN);
		add(215, 20, PRIORITY | ABORT | MANIFEST_RECEIVER, "", Intent.ACTION_CAMERA_BUTTON);
		add(216, 20, PRIORITY | ABORT, "", Intent.ACTION_SEARCH_LONG_PRESS);
		add(300, 20, PRIORITY, "", Intent.ACTION_DATE_CHANGED);
		add(302, 20, PRIORITY, "", Intent.ACTION_TIME_CHANGED);
		add(304, 20, PRIORITY, "", Intent.ACTION_TIMEZONE_CHANGED);
		// With no actions, isReceiverCode is false and getActions returns an empty array for this
		// code.
		add(309, 20, PRIORITY, "");
		add(422, 20, PRIORITY, "", Intent.ACTION_DEVICE_STORAGE_LOW);
		add(429, 20, PRIORITY, "", Intent.ACTION_LOCALE_CHANGED);
		add(460, 20, PRIORITY, "", "android.intent.action.WALLPAPER_CHANGED");
		add(599, 20, PRIORITY | ABORT, "!s i i s s");
		add(201, 40, PRIORITY, "a", Intent.ACTION_ASSIST);
		add(450, 40, PRIORITY, "s", Intent.ACTION_PACKAGE_ADDED).scheme = "package";
		add(451, 40, PRIORITY, "s", Intent.ACTION_PACKAGE_REMOVED).scheme = "package";
		add(453, 40, PRIORITY, "s", Intent.ACTION_PACKAGE_ADDED).scheme = "package";
		add(461, 40, PRIORITY | SPECIAL_ACCESS, "a s s s s s:ncat b", "net.ixletro.android.tasker.NNORUM");
		add(464, 40, PRIORITY | SPECIAL_ACCESS, "a s s s s s:ncat", "net.ixletro.android.tasker.NREMOM");
		add(2000, 40, PRIORITY | ACCESSIBILITY, "a s", "net.ixletro.android.tasker.NOTORUM");
		// The count of arg 1's choices comes from buttonClasses.length, so it grows with that
		// table.
		add(462, 40, PRIORITY | ACCESSIBILITY, "s c" + buttonClasses.length + " c3 c3", BUTTON_ACTION);
		add(463, 40, PRIORITY | ACCESSIBILITY, "s c3", "net.ixletro.android.tasker.NWINNY");
		add(3000, 50, 0, "!s !s:acc", "net.ixletro.android.tasker.GESTRUM");
		add(3001, 50, 0, "c3 c3,2 c3,2", "net.ixletro.android.tasker.SHAKUM");
		add(3050, 60, 0, "!s:var s", "net.ixletro.android.tasker.VSETUM");
		add(3060, 60, 0, "!s:var s", "net.ixletro.android.tasker.VCLEARUM");
		add(303, 70, PRIORITY, "s:m c3", "net.ixletro.android.tasker.TIMERY");
		add(2050, 70, PRIORITY, "s", "net.ixletro.android.tasker.QSORUM");
		add(3071, 70, PRIORITY, "s s", "net.ixletro.android.zoom.ACTION_CLICK");
		// a file, or anything in a folder, changed (the monitor's file watchers)
		add(3080, CATEGORY_FILE, 0, "!s:f");
		add(424, 80, PRIORITY, "c2", StateConstants.ACTION);
		// Building the choice count from the table length keeps the count and the table in step
		// when actions are added.
		add(428, 80, PRIORITY, "c" + ClockAlarmIntents.ACTIONS.length + " s", ClockAlarmIntents.ACTIONS);
		add(445, 80, PRIORITY, "c2", "com.ventel.android.radardroid.action.STATUS_CHANGED");
		add(447, 80, PRIORITY, "c" + PluginClassTable.actions.length + " i s", PluginClassTable.actions).scheme = "package";
		// broadcasts whose index in their table is arg 0
		add(426, 20, PRIORITY, "c" + KeyFilters.FILTER.length, KeyFilters.FILTER);
		add(427, 20, PRIORITY, "c" + ExtraFilters.FILTER.length, ExtraFilters.FILTER);
		add(444, 40, PRIORITY, "c" + NotifyFilters.FILTER.length, NotifyFilters.FILTER);
		add(448, 80, PRIORITY, "s s s i-2,2", "com.usk.app.notifymyandroid.NEW_NOTIFICATION");
	}

	private static CodeTable.CodeInfo add(int code, int category, int flags, String argSpec, String... actions)
	{
		// With no actions passed, the varargs array is empty, not null.
		return table.add(code, category, flags, argSpec, actions);
	}

	private static CodeTable.ArgInfo arg(int code, int arg)
	{
		return table.arg(code, arg);
	}

	private static boolean has(int code, int flag)
	{
		return table.has(code, flag);
	}

	// gives a new event its args and their defaults
	static void initArgs(ArgHolder event, int code)
	{
		table.initArgs(event, code);
	}

	// the codes of a category (-1 all), in code order
	static List<Integer> getCodes(int category)
	{
		return table.getCodes(category);
	}

	// the categories in use, in order
	static List<Integer> getCategories()
	{
		List<Integer> list = new ArrayList<>();
		for (CodeTable.CodeInfo c : table.codes.values())
			if (!list.contains(c.category))
				list.add(c.category);
		Collections.sort(list);
		return list;
	}

	static String getCategoryName(int category)
	{
		// A placeholder key built from the number: category 40 gives #ec40.
		return "#ec" + category;
	}

	// the names of all codes, in the order of getCodes(-1)
	public static String[] getNames()
	{
		return table.getNames();
	}

	public static String getName(int code)
	{
		return table.getName(code);
	}

	public static String getArgLabel(Resources res, int code, int arg)
	{
		return table.getArgLabel(code, arg);
	}

	// the page of the event's help, null for none
	public static String getHelpAnchor(int code)
	{
		return table.getHelpPage(code);
	}

	public static int getCategory(int code)
	{
		CodeTable.CodeInfo c = table.get(code);
		// -1 stands for a code that the table doesn't know.
		return c == null ? -1 : c.category;
	}

	public static boolean hasPriority(int code)
	{
		return has(code, PRIORITY);
	}

	// whether a matched event can be kept from the broadcast's other receivers
	public static boolean canAbort(int code)
	{
		return has(code, ABORT);
	}

	public static boolean needsAccessibility(int code)
	{
		return has(code, ACCESSIBILITY);
	}

	// needs the notification access that Capabilities.isAccessGranted checks
	public static boolean needsSpecialAccess(int code)
	{
		return has(code, SPECIAL_ACCESS);
	}

	public static boolean isPlugin(int code)
	{
		return table.isPlugin(code);
	}

	// the args of a code, null when it has none
	public static Object getArgSpec(int code)
	{
		CodeTable.CodeInfo c = table.get(code);
		// A code without args and an unknown code both give null.
		return c == null || c.args.length == 0 ? null : c.args;
	}

	// the names of a number arg's choices, null for a free number
	public static String[] getArgChoices(Resources res, int code, int arg)
	{
		return table.getChoices(code, arg);
	}

	// Integer.MIN_VALUE when the arg has no default
	public static int getArgDefault(int code, int arg)
	{
		// The limits and defaults of an arg all come from the ArgInfo that arg returns for the
		// code and the index.
		return arg(code, arg).def;
	}

	public static int getArgMin(int code, int arg)
	{
		return arg(code, arg).min;
	}

	public static int getArgMax(int code, int arg)
	{
		return arg(code, arg).max;
	}

	public static boolean isNumArgRequired(int code, int arg)
	{
		return arg(code, arg).required;
	}

	public static boolean isStringArgRequired(int code, int arg)
	{
		// Reads the same required field as isNumArgRequired; the arg index alone decides which
		// spec is asked.
		return arg(code, arg).required;
	}

	// the kind of a text arg ("" plain text)
	public static String getArgStem(int code, int arg)
	{
		return arg(code, arg).stem;
	}

	/**
	 * Reads gesture samples, one "x, y, z" a sample, samples joined by ",\n" (as EventEdit
	 * records them) into the three lists. False when the text has no sample or a sample is not
	 * three numbers.
	 */
	public static boolean parseSamples(String text, List xs, List ys, List zs)
	{
		// For the text 1, 2, 3 then a comma and newline then 4,5,6, the samples are 1, 2, 3 and
		// 4,5,6, so xs gets 1.0 and 4.0.
		String[] samples = text.trim().split(",\\s*\\n");
		// Text that is empty after trimming has no sample and returns false.
		if (text.trim().length() == 0)
			return false;
		for (String sample : samples) {
			String[] v = sample.split(",");
			// A trailing comma still passes, since split drops trailing empty strings: 1,2,3,
			// gives three parts.
			if (v.length != 3)
				return false;
			try {
				xs.add(Float.parseFloat(v[0].trim()));
				ys.add(Float.parseFloat(v[1].trim()));
				zs.add(Float.parseFloat(v[2].trim()));
			}
			catch (NumberFormatException e) {
				// Values already added, even earlier values of this sample, stay in the lists when
				// false is returned.
				return false;
			}
		}
		return true;
	}

	// the broadcasts that raise the event
	public static String[] getActions(ExtraSource event)
	{
		CodeTable.CodeInfo c = table.get(event.getCode());
		// An unknown code gives an empty array, so callers can loop over it without a null check.
		return c == null ? new String[0] : c.actions;
	}

	// the data scheme its broadcasts carry, null for none
	public static String getDataScheme(int code)
	{
		CodeTable.CodeInfo c = table.get(code);
		return c == null ? null : c.scheme;
	}

	// the event is raised from broadcasts registered for it (not by a receiver of the manifest)
	public static boolean isReceiverCode(int code)
	{
		CodeTable.CodeInfo c = table.get(code);
		// For example, 203 is true, 411 is false because of its manifest flag, and 309 is false
		// because it has no action.
		return c != null && c.actions.length > 0 && (c.flags & MANIFEST_RECEIVER) == 0;
	}

	// the codes raised by a receiver of the manifest, which is enabled while a profile uses one
	public static Set<Integer> getReceiverCodes()
	{
		Set<Integer> set = new HashSet<>();
		for (CodeTable.CodeInfo c : table.codes.values())
			if ((c.flags & MANIFEST_RECEIVER) != 0)
				set.add(c.code);
		return set;
	}

	// the broadcast that the accessibility service sends for a clicked button
	public static boolean handlesAction(String action)
	{
		return BUTTON_ACTION.equals(action);
	}

	// the choice of event 462's arg 1 for a view class, UNKNOWN_BUTTON for none
	public static int fromClassName(String className)
	{
		for (int i = 0; i < buttonClasses.length; i++)
			if (buttonClasses[i].equals(className))
				return i;
		return UNKNOWN_BUTTON;
	}

	// the accessibility events the event needs reported
	public static int getAccessFlags(ExtraSource event)
	{
		switch (event.getCode()) {
		// The codes here are those flagged ACCESSIBILITY in the table, so both must change
		// together; one event can ask for two types by or-ing them.
		case 462: return AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_LONG_CLICKED;
		case 463: return AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		case 2000: return AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		default: return 0;
		}
	}

	// reads the installed plugins again, for events, states and actions
	public static void refresh(PackageManager pm)
	{
		// Plugin codes in the table come from CodeNames reading the installed plugins, so newly
		// installed plugins only appear after this runs.
		CodeNames.refresh(pm);
	}

	// the edit activity of a plugin event, null when the code is no plugin
	public static ComponentName getPlugin(int code)
	{
		return table.getPlugin(code);
	}
}
