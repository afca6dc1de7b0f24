/*
 * Builds a TreeMap from action code to a parsed description once, in the static initializer, and
 * answers every query about actions from it: names and labels as placeholder ids, categories, flag
 * tests, arg types, ranges, defaults and spinner labels. A code missing from the map follows the
 * plugin rules when CodeNames reports an installed plugin, and otherwise gets neutral answers (0,
 * -1, null or ""). The map is ordered, so name lists and name lookups run in ascending code order.
 * After the add calls, the initializer only sets a few extra fields by hand.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The registry of task actions: each action code with its category, its flags and its args (type,
 * kind, range, step, default, spinner values, required or not). Names and labels are hidden string
 * ids, shown as placeholders: an action's name is NAME_ID + code (its short name SHORT_NAME_ID +
 * code), an arg's label ARG_ID + code * 10 + arg, item j of an arg's spinner SPINNER_ID + code * 1000
 * + arg * 100 + j. Codes not in the table are plugin actions (CodeNames).
 *
 * An arg is written as its type letter (i int, s string, a app, b bool, m image, u bundle) and
 * options: k=kind, r=min:max, seek, st=step, d=default, sp=number of spinner items (a bool with
 * items is a value spinner), req, ln=lines, u=unit suffix, scene.
 */
public class ActionRegistry
{
	/**
	 * Placeholder id bases. Example: action 30 is named "#30030", and arg 1 of action 60 has the
	 * label id 50000 + 600 + 1 = 50601. No action in the table has more than 10 args, so code * 10
	 * + arg never reaches the next code's ids.
	 */
	static final int NAME_ID = 30000, SHORT_NAME_ID = 40000, ARG_ID = 50000, SPINNER_ID = 4000000;

	// categories
	static final int ALERT = 10, APP = 20, AUDIO = 30, CODE = 40, DISPLAY = 45, FILE = 50, INPUT = 60,
		LOCATION = 65, MEDIA = 70, NET = 80, PHONE = 90, PLUGIN = 100, SCENE = 105, SETTINGS = 110,
		VARIABLES = 120, TASK = 130;

	// flags
	private static final int NO_CONTINUE = 0x1, LIST_BUILDER = 0x2, RESTRICTED = 0x4, PLAIN_VAR = 0x8,
		INFO_HINT = 0x10, INTRO_TIP = 0x20, ELEMENT_ARGS = 0x40, DEDUPLICATED = 0x80, DEPRECATED = 0x100,
		NO_EXTERNAL = 0x200, ACCESSIBILITY = 0x400, OVERLAY = 0x800, WRITE_SETTINGS = 0x1000;

	/**
	 * One parsed arg spec. The field defaults mean: no bounds, step 1, no default, not a spinner,
	 * one line.
	 */
	private static class Arg
	{
		/**
		 * Index into "isabmu": 0 int, 1 string, 2 app, 3 bool, 4 image, 5 bundle, or -1 for a
		 * letter not in that string.
		 */
		int type;
		String kind = "";
		int min = Integer.MIN_VALUE;
		int max = Integer.MAX_VALUE;
		int step = 1;
		String def = null;
		/**
		 * A positive size makes an int arg a spinner ranging from 0 to size - 1, whatever its
		 * range says, and makes a bool arg a value spinner.
		 */
		int spinnerSize = 0;
		boolean seeker = false;
		boolean required = false;
		int lines = 1;
		String suffix = null;
		boolean scene = false;
	}

	private static class Action
	{
		int code;
		int category;
		int flags;
		Arg[] args;
		/**
		 * Only codes 551 and 552 set this, both to 2; every other code keeps -1.
		 */
		int linkedArg = -1;
		/**
		 * The AudioManager stream for volume codes 303 to 309 and 311; -1 for every other code.
		 */
		int volumeStream = -1;
		/**
		 * Defaults to the code as text; code 915 uses "cpu" instead.
		 */
		String helpKey;
	}

	/**
	 * The TreeMap keeps the keys sorted, which getActionNames and codeFromName rely on for code
	 * order.
	 */
	private static final Map<Integer, Action> actions = new TreeMap<>();

	// camera parameter values and the hidden labels of their spinner items, in the same order
	static final String[] flashValues = {"off", "auto", "on", "red-eye", "torch"};
	/**
	 * Parallel to flashValues: spinner index i stands for flashValues[i] and is shown with string
	 * id flashLabels[i]; the other value and label pairs below follow the same rule.
	 */
	static final int[] flashLabels = {1201, 1202, 1203, 1204, 1205};
	static final String[] focusValues = {"auto", "infinity", "macro", "fixed", "edof",
		"continuous-video", "continuous-picture"};
	static final int[] focusLabels = {1211, 1212, 1213, 1214, 1215, 1216, 1217};
	static final String[] whiteValues = {"auto", "incandescent", "fluorescent", "warm-fluorescent",
		"daylight", "cloudy-daylight", "twilight", "shade"};
	static final int[] whiteLabels = {1221, 1222, 1223, 1224, 1225, 1226, 1227, 1228};
	static final String[] sceneValues = {"auto", "action", "portrait", "landscape", "night",
		"night-portrait", "theatre", "beach", "snow", "sunset", "steadyphoto", "fireworks", "sports",
		"party", "candlelight", "barcode", "hdr"};
	static final int[] sceneLabels = {1231, 1232, 1233, 1234, 1235, 1236, 1237, 1238, 1239, 1240,
		1241, 1242, 1243, 1244, 1245, 1246, 1247};

	// intent categories an intent event can match, by index; 0 is none
	private static final String[] intentCategories = {"",
		"android.intent.category.ALTERNATIVE", "android.intent.category.BROWSABLE",
		"android.intent.category.DEFAULT", "android.intent.category.HOME",
		"android.intent.category.LAUNCHER", "android.intent.category.MONKEY",
		"android.intent.category.OPENABLE", "android.intent.category.PREFERENCE",
		"android.intent.category.SELECTED_ALTERNATIVE", "android.intent.category.TAB",
		"android.intent.category.CAR_DOCK", "android.intent.category.DESK_DOCK",
		"android.intent.category.INFO", "android.intent.category.APP_MUSIC"};

	// ringtone, notification and alarm (RingtoneManager types) by spinner index
	private static final int[] ringtoneTypes = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
		RingtoneManager.TYPE_ALARM};

	static
	{
		// Five seek bars for milliseconds, seconds, minutes, hours and days; each range stays
		// below one unit of the next.
		String[] wait = {"i seek r=0:999 u=ms", "i seek r=0:59 u=s", "i seek r=0:59 u=m",
			"i seek r=0:23 u=h", "i seek r=0:30 u=d"};
		// A single bool arg shown as a three-item value spinner (see isValueSpinner).
		String[] toggle = {"b sp=3"};
		// A level from 0 to 15 and two bools, shared by all the volume codes.
		String[] volume = {"i seek r=0:15", "b", "b"};
		// Scene name and element name, both required; the actions with element args start with
		// these two.
		String[] element = {"s k=sname req", "s k=sename req"};

		add(15, DISPLAY, 0, "s k=c req", "b", "b", "b", "b");
		add(16, DISPLAY, 0);
		add(18, APP, 0, "a", "b");
		add(20, APP, 0, "a", "s", "b");
		add(30, TASK, NO_CONTINUE, wait);
		add(35, TASK, NO_CONTINUE, wait);
		add(37, TASK, NO_CONTINUE | RESTRICTED);
		add(38, TASK, NO_CONTINUE | RESTRICTED);
		add(39, TASK, NO_CONTINUE | PLAIN_VAR, "s k=var req", "s req ln=2");
		add(40, TASK, NO_CONTINUE | RESTRICTED);
		add(41, PHONE, 0, "s k=p req", "s req ln=3", "b");
		add(42, PHONE, 0, "s k=p req", "b");
		add(46, SCENE, 0, "s k=sname req");
		// Spinner sizes taken from enum lengths grow with those enums, so each added constant
		// needs its placeholder label.
		add(47, SCENE, OVERLAY, "s k=sname req", "i sp=" + OverlayType.values().length,
			"i seek r=0:200 d=100", "i seek r=0:200 d=100", "i sp=3", "b");
		add(51, SCENE, ELEMENT_ARGS, element[0], element[1], "b", "s ln=3", "b");
		add(53, SCENE, ELEMENT_ARGS, element[0], element[1], "i sp=" + FindAction.values().length, "s");
		add(60, ALERT, 0, "s req", "s ln=3", "b", "s k=f", "s", "b", "i r=0:9999", "b", "m");
		add(64, SCENE, ELEMENT_ARGS, element[0], element[1], "i sp=" + MapAction.values().length, "s");
		add(65, SCENE, ELEMENT_ARGS, element[0], element[1], "b", "i seek r=0:5000 st=50 u=ms");
		add(67, SCENE, ELEMENT_ARGS, element[0], element[1], "i seek r=0:10");
		add(69, SCENE, ELEMENT_ARGS, "s k=sname req", "i sp=1", "s", "s");
		add(95, PHONE, 0, "s k=pv req", "b");
		add(97, PHONE, 0, "s k=pv req", "b", "b");
		add(99, PHONE, 0, "s k=pv", "b");
		add(101, MEDIA, 0, "i sp=2", "s req", "i sp=3", "b", "b", "s k=psize",
			"i sp=" + sceneValues.length, "i sp=" + whiteValues.length, "i sp=" + flashValues.length,
			"i sp=" + focusValues.length);
		add(105, VARIABLES, 0, "s ln=3", "b");
		add(109, DISPLAY, DEDUPLICATED, "i sp=3", "s k=b req", "b", "b");
		add(111, NET, 0, "s", "s k=mime", "s", "s");
		add(113, NET, DEDUPLICATED, toggle);
		add(114, NET, DEDUPLICATED, toggle);
		add(116, NET, 0, "s req", "i r=1:65535", "s k=f", "i seek r=1:60 d=10 u=s");
		add(118, NET, 0, "s req", "i r=1:65535", "s", "i seek r=1:60 d=10 u=s");
		add(119, CODE, 0, "i sp=3", "s k=f", "s ln=3", "i seek r=1:10", "s");
		add(123, CODE, NO_EXTERNAL, "s req ln=3", "i seek r=0:3600 u=s", "b", "s k=var", "s k=var", "s k=var");
		add(129, CODE, NO_EXTERNAL, "s k=js req ln=5", "s", "b", "i seek r=0:300 d=45 u=s");
		add(130, TASK, INTRO_TIP, "s k=m req", "i seek r=0:50 d=5", "s", "s", "s k=var", "b");
		add(131, CODE, NO_EXTERNAL, "s k=f req", "s", "b", "i seek r=0:300 d=45 u=s");
		add(133, DISPLAY, 0, "i sp=2", "b sp=3", "b sp=3");
		add(135, TASK, NO_CONTINUE, "i sp=4", "i seek r=0:99", "s");
		add(138, TASK, 0, "m");
		add(139, TASK, 0, "s k=m req");
		add(150, DISPLAY, DEDUPLICATED, toggle);
		add(156, INPUT, ACCESSIBILITY, "s k=score req");
		add(157, INPUT, LIST_BUILDER | OVERLAY, "s");
		add(159, TASK, 0, "s k=m req");
		add(173, NET, DEDUPLICATED, "i sp=3", "a");
		add(175, SETTINGS, DEDUPLICATED | WRITE_SETTINGS, "i sp=2");
		add(185, SETTINGS, 0, "i sp=5", "s");
		add(188, TASK, DEPRECATED, "i r=0:9999");
		add(192, AUDIO, 0, "i sp=3", "s k=rtn", "i sp=6");
		add(193, TASK, 0, "i r=0:999999");
		add(250, NET, 0, "s", "s");
		add(252, APP, 0, "a", "s ln=3");
		add(254, AUDIO, DEDUPLICATED, toggle);
		add(256, AUDIO, DEDUPLICATED, toggle);
		add(258, AUDIO, DEDUPLICATED, toggle);
		add(294, NET, DEDUPLICATED, toggle);
		add(295, NET, 0, "s req");
		add(296, AUDIO, DEDUPLICATED, toggle);
		add(300, TASK, NO_CONTINUE | RESTRICTED);
		add(301, AUDIO, DEDUPLICATED, toggle);
		// The volume codes get the same args in a loop; their streams are set after all the adds.
		for (int code : new int[] {303, 304, 305, 306, 307, 308, 309, 311})
			add(code, AUDIO, DEDUPLICATED, volume);
		add(310, AUDIO, DEDUPLICATED, "i sp=3");
		add(312, LOCATION, DEDUPLICATED, "i sp=4");
		add(323, NET, INFO_HINT, "b", "b", "b", "b", "b");
		add(331, NET, DEDUPLICATED, toggle);
		add(332, LOCATION, DEDUPLICATED, toggle);
		add(342, FILE, 0, "i sp=3", "s req");
		add(343, CODE, 0, "i sp=3", "s");
		add(344, APP, 0, "i sp=" + AppInfoMode.values().length, "s req", "s k=var req");
		add(345, VARIABLES, 0, "i sp=2", "s req");
		add(346, PHONE, 0, "i sp=2", "s req", "s k=var req");
		add(347, VARIABLES, 0, "i sp=" + VarArgMode.values().length, "s req", "s k=var req");
		add(376, NET, 0, "s req", "s", "b", "s");
		add(400, FILE, 0, "s k=f req", "s k=d req", "b");
		add(404, FILE, 0, "s k=f req", "s k=d req", "b");
		add(405, FILE, 0, "s k=d req", "s k=d req", "b");
		add(406, FILE, 0, "s k=f req", "i seek r=0:10", "b");
		add(408, FILE, 0, "s k=f req", "s", "b");
		add(409, FILE, 0, "s k=d req", "s", "b");
		add(412, FILE, 0, "s k=f req", "s ln=3", "b", "b");
		add(415, FILE, 0, "s k=f req", "s k=var req");
		add(416, FILE, 0, "s k=f req", "s k=var req");
		add(420, FILE, 0, "s k=f req", "s req ln=5", "b", "s");
		add(422, FILE, 0, "s k=f req", "s k=d", "b");
		add(425, NET, DEDUPLICATED, toggle);
		add(433, NET, DEDUPLICATED, toggle);
		add(439, NET, DEDUPLICATED, toggle);
		add(442, DISPLAY, 0, "i sp=3", "i seek r=0:100");
		add(443, ALERT, 0, "s", "b", "a");
		add(444, DISPLAY, 0, "i sp=3", "s");
		add(457, AUDIO, DEDUPLICATED, "i sp=3", "s k=rtn");
		add(490, MEDIA, 0, "i sp=2", "b");
		add(511, DISPLAY, DEDUPLICATED, "i sp=3");
		add(523, ALERT, 0, "s req", "s ln=3", "m", "m", "b", "i seek r=0:100");
		add(525, ALERT, 0, "s req", "s ln=3", "m", "m", "b", "b", "i seek r=0:100");
		add(536, ALERT, 0, "s req", "s ln=3", "m", "m", "b", "i seek r=0:100");
		add(538, ALERT, 0, "s req", "s ln=3", "m", "m", "b", "i seek r=0:100");
		add(545, VARIABLES, PLAIN_VAR, "s k=var req", "s req", "s req");
		add(547, VARIABLES, INTRO_TIP, "s k=uvar req", "s req ln=3", "b", "b", "b", "b");
		add(549, VARIABLES, 0, "s k=var req", "b", "b");
		add(551, ALERT, LIST_BUILDER | OVERLAY, "s", "s scene", "i seek r=5:600 d=30 u=s", "b");
		add(552, ALERT, LIST_BUILDER, "s k=m req", "i sp=3", "i seek r=0:600 d=30 u=s");
		add(559, AUDIO, 0, "s req ln=3", "s k=l", "i sp=6 d=3", "i seek r=1:10 d=5", "i seek r=1:10 d=5",
			"b", "b");
		add(567, CODE, 0, "s", "b");
		add(590, VARIABLES, 0, "s k=var req", "s", "b");
		add(592, VARIABLES, 0, "s k=var req", "s");
		add(596, VARIABLES, 0, "s k=var req", "s", "s");
		add(597, VARIABLES, 0, "s k=var req", "s", "s", "s", "s");
		add(598, VARIABLES, 0, "s k=var req", "s req", "b", "b", "b", "s k=var", "b", "s");
		add(643, DISPLAY, 0, "i sp=2", "s");
		add(664, CODE, NO_EXTERNAL, "s k=var", "s k=jc", "s k=jfu req", "s", "s", "s", "s", "s", "s", "s");
		add(665, CODE, NO_EXTERNAL, "s k=var req", "s");
		add(667, FILE, 0, "i sp=" + UriFormat.values().length, "s k=f req", "s", "s", "s", "s", "s",
			"s k=var", "s", "b");
		add(699, MEDIA, 0, "i sp=3", "s", "s k=f req");
		add(732, NET, DEDUPLICATED, toggle);
		add(735, NET, DEDUPLICATED, "i r=0:1024");
		add(775, FILE, 0, "i sp=2", "s k=f req");
		add(794, INPUT, 0, "i r=0:9999");
		add(795, INPUT, 0, "i r=0:9999");
		add(810, DISPLAY, DEDUPLICATED | WRITE_SETTINGS, "i seek r=0:255", "b", "b", "b");
		add(812, DISPLAY, DEDUPLICATED | WRITE_SETTINGS, "i seek r=0:59 u=s", "i seek r=0:59 u=m",
			"i seek r=0:23 u=h");
		add(820, VARIABLES, 0, "i sp=4", "s k=var req");
		add(877, CODE, 0, "s k=var", "s", "s", "s", "s", "s", "s", "s", "s");
		add(888, INPUT, ACCESSIBILITY, "i");
		add(890, INPUT, ACCESSIBILITY, "i");
		add(915, SETTINGS, 0, "i sp=1", "s k=cpug", "i", "i");
		add(988, DISPLAY, DEDUPLICATED, "b sp=3", "b");
		add(989, DISPLAY, DEDUPLICATED, "i sp=3");
		add(999, DISPLAY, 0, "s", "i seek r=0:255");
		add(1221, SETTINGS, 0, toggle);
		add(3155, CODE, 0, "s req");
		add(3877, CODE, 0, "s req");

		// These calls must come after the add calls, because volumeStream looks the action up and
		// a missing code would give null.
		volumeStream(303, AudioManager.STREAM_ALARM);
		volumeStream(304, AudioManager.STREAM_VOICE_CALL);
		volumeStream(305, AudioManager.STREAM_DTMF);
		volumeStream(306, AudioManager.STREAM_MUSIC);
		volumeStream(307, AudioManager.STREAM_NOTIFICATION);
		volumeStream(308, AudioManager.STREAM_RING);
		volumeStream(309, AudioManager.STREAM_SYSTEM);
		volumeStream(311, AudioManager.STREAM_ACCESSIBILITY);

		// Arg 2 of both list builders is their seek bar of seconds, which getLinkedArg reports.
		actions.get(551).linkedArg = 2;
		actions.get(552).linkedArg = 2;

		actions.get(915).helpKey = "cpu";
	}

	private static void add(int code, int category, int flags, String... argSpecs)
	{
		Action action = new Action();
		action.code = code;
		action.category = category;
		action.flags = flags;
		// Every action starts with its code as its help key; the initializer can override it
		// afterwards.
		action.helpKey = Integer.toString(code);
		action.args = new Arg[argSpecs.length];
		for (int i = 0; i < argSpecs.length; i++)
			action.args[i] = parseArg(argSpecs[i]);
		// A repeated code replaces the earlier entry.
		actions.put(code, action);
	}

	private static Arg parseArg(String spec)
	{
		Arg arg = new Arg();
		// Tokens are split on single spaces; the first is the type letter and the rest are options
		// in any order.
		String[] tokens = spec.split(" ");
		arg.type = "isabmu".indexOf(tokens[0]);
		for (int t = 1; t < tokens.length; t++) {
			String token = tokens[t];
			// Everything after the first '=' is the value. For a token without '=', indexOf gives
			// -1 and value is the whole token, which only the bare options would read, and they
			// compare the token itself.
			String value = token.substring(token.indexOf('=') + 1);
			if (token.startsWith("k="))
				arg.kind = value;
			else if (token.startsWith("r=")) {
				// Example: "r=5:600" gives min 5 and max 600. Options that are not recognised are
				// ignored.
				arg.min = Integer.parseInt(value.substring(0, value.indexOf(':')));
				arg.max = Integer.parseInt(value.substring(value.indexOf(':') + 1));
			}
			else if (token.equals("seek"))
				arg.seeker = true;
			else if (token.startsWith("st="))
				arg.step = Integer.parseInt(value);
			else if (token.startsWith("d="))
				arg.def = value;
			else if (token.startsWith("sp="))
				arg.spinnerSize = Integer.parseInt(value);
			else if (token.equals("req"))
				arg.required = true;
			else if (token.startsWith("ln="))
				arg.lines = Integer.parseInt(value);
			else if (token.startsWith("u="))
				arg.suffix = value;
			else if (token.equals("scene"))
				arg.scene = true;
		}
		return arg;
	}

	private static void volumeStream(int code, int stream)
	{
		actions.get(code).volumeStream = stream;
	}

	private static Action action(int code)
	{
		return actions.get(code);
	}

	private static boolean hasFlag(int code, int flag)
	{
		Action action = actions.get(code);
		// An unknown code has no flags, so tests that negate a flag, such as
		// supportsContinueOnError and isExternalAllowed, answer true for it.
		return action != null && (action.flags & flag) != 0;
	}

	// null when the action has no such arg
	private static Arg arg(int code, int index)
	{
		Action action = actions.get(code);
		// Guards the index, so callers can ask past the last arg and get null.
		return action == null || index < 0 || index >= action.args.length ? null : action.args[index];
	}

	// --- the action table

	public static boolean isKnownCode(int code)
	{
		return actions.containsKey(code);
	}

	public static int getArgCount(int code)
	{
		Action action = action(code);
		if (action == null)
			return isPluginAction(code) ? 4 : 0;
		return action.args.length;
	}

	// 0 int, 1 string, 2 app, 3 bool, 4 image, 5 bundle; -1 for no such arg
	public static int getArgType(int code, int arg)
	{
		Arg a = arg(code, arg);
		if (a == null)
			return isPluginAction(code) ? pluginArgType(arg) : -1;
		return a.type;
	}

	// a plugin action holds its bundle, two unused strings and its timeout in seconds
	private static int pluginArgType(int arg)
	{
		switch (arg)
		{
		case 0: return 5;
		case 1: case 2: return 1;
		case 3: return 0;
		default: return -1;
		}
	}

	public static String getActionName(int code)
	{
		if (isPluginAction(code))
			return CodeNames.getName(CodeType.Action, code);
		// Example: code 15 gives "#30015".
		return "#" + (NAME_ID + code);
	}

	public static String getShortName(int code)
	{
		if (isPluginAction(code))
			return getActionName(code);
		return "#" + (SHORT_NAME_ID + code);
	}

	// the names of the built-in actions, in code order
	public static String[] getActionNames()
	{
		List<String> names = new ArrayList<>();
		for (int code : actions.keySet())
			names.add(getActionName(code));
		return names.toArray(new String[0]);
	}

	public static int codeFromName(String name)
	{
		// A linear search in code order; the first code whose name matches wins, and -1 means none
		// matched.
		for (int code : actions.keySet())
			if (getActionName(code).equals(name))
				return code;
		return -1;
	}

	public static String getArgLabel(Resources res, int code, int arg)
	{
		if (isPluginAction(code))
			return StringResources.getString(res, arg == 3 ? 1263 : 1262);
		return StringResources.getString(res, ARG_ID + code * 10 + arg);
	}

	// the name of the action's help page, or null
	public static String getHelpKey(int code)
	{
		Action action = action(code);
		return action == null ? null : action.helpKey;
	}

	public static int getCategory(int code)
	{
		Action action = action(code);
		return action == null ? (isPluginAction(code) ? PLUGIN : 0) : action.category;
	}

	public static boolean isPluginAction(int code)
	{
		// A code in the table is never a plugin, even if CodeNames knows it.
		return !actions.containsKey(code) && CodeNames.isPluginInstalled(CodeType.Action, code);
	}

	public static boolean isListBuilderAction(int code)
	{
		return hasFlag(code, LIST_BUILDER);
	}

	// cannot be named in another action's "act" arg
	public static boolean isRestricted(int code)
	{
		return hasFlag(code, RESTRICTED);
	}

	// its variable arg takes a plain name, not an array element or reference
	public static boolean requiresPlainVar(int code)
	{
		return hasFlag(code, PLAIN_VAR);
	}

	public static boolean supportsContinueOnError(int code)
	{
		return !hasFlag(code, NO_CONTINUE);
	}

	public static boolean hasInfoHint(int code)
	{
		return hasFlag(code, INFO_HINT);
	}

	public static boolean hasIntroTip(int code)
	{
		return hasFlag(code, INTRO_TIP);
	}

	// args 0 and 1 name a scene and one of its elements
	public static boolean hasSceneElementArgs(int code)
	{
		return hasFlag(code, ELEMENT_ARGS);
	}

	// only the last of several tasks' actions with this code takes effect
	public static boolean isDeduplicated(int code)
	{
		return hasFlag(code, DEDUPLICATED);
	}

	public static boolean isDeprecated(int code)
	{
		return hasFlag(code, DEPRECATED);
	}

	// may be run by another app's request
	public static boolean isExternalAllowed(int code)
	{
		return !hasFlag(code, NO_EXTERNAL);
	}

	public static boolean needsAccessibility(TaskAction action)
	{
		return hasFlag(action.getCode(), ACCESSIBILITY);
	}

	// the permissions (special access) the action needs to run
	public static List<String> getPermissions(int code)
	{
		// A new list is returned on each call; it is empty when neither OVERLAY nor WRITE_SETTINGS
		// is set.
		List<String> permissions = new ArrayList<>();
		if (hasFlag(code, OVERLAY))
			permissions.add("android.permission.SYSTEM_ALERT_WINDOW");
		if (hasFlag(code, WRITE_SETTINGS))
			permissions.add("android.permission.WRITE_SETTINGS");
		return permissions;
	}

	// --- args

	// what an arg holds ("f" file, "d" directory, "var" variable name...); "" for plain text
	public static String getArgKind(int code, int arg)
	{
		Arg a = arg(code, arg);
		return a == null ? "" : a.kind;
	}

	public static boolean isArgRequired(int code, int arg)
	{
		Arg a = arg(code, arg);
		return a != null && a.required;
	}

	public static boolean isSeekerArg(int code, int arg)
	{
		Arg a = arg(code, arg);
		// For plugins, only arg 3, the timeout, is a seek bar.
		if (a == null)
			return isPluginAction(code) && arg == 3;
		return a.seeker;
	}

	public static int getLineCount(int code, int arg)
	{
		Arg a = arg(code, arg);
		// An unknown arg is shown on one line.
		return a == null ? 1 : a.lines;
	}

	// Integer.MIN_VALUE for no minimum
	public static int getMinValue(int code, int arg)
	{
		Arg a = arg(code, arg);
		// A plugin's timeout starts at 0.
		if (a == null)
			return isPluginAction(code) ? 0 : Integer.MIN_VALUE;
		// A spinner starts at 0 whatever its range says.
		if (a.spinnerSize > 0)
			return 0;
		return a.min;
	}

	public static int getMaxValue(int code, int arg)
	{
		Arg a = arg(code, arg);
		if (a == null)
			return isPluginAction(code) ? CodeNames.getFullValue() : Integer.MAX_VALUE;
		if (a.spinnerSize > 0)
			return a.spinnerSize - 1;
		return a.max;
	}

	public static int getStep(int code, int arg)
	{
		Arg a = arg(code, arg);
		return a == null ? 1 : a.step;
	}

	// the text after a seek bar's number, or null
	public static String getUnitSuffix(int code, int arg)
	{
		Arg a = arg(code, arg);
		return a == null ? null : a.suffix;
	}

	// the given default, else the minimum, else 0
	public static int getDefaultInt(int code, int arg)
	{
		Arg a = arg(code, arg);
		if (a == null)
			return 0;
		// d= is parsed as a number here, so the default of an int arg must be numeric.
		if (a.def != null)
			return Integer.parseInt(a.def);
		// Example: "i seek r=1:60" without a default gives 1, "i sp=3" gives 0, and "i" with no
		// range gives 0.
		return a.min == Integer.MIN_VALUE || a.spinnerSize > 0 ? 0 : a.min;
	}

	public static boolean getDefaultBool(int code, int arg)
	{
		Arg a = arg(code, arg);
		// Only "1" makes a bool default true; no bool spec in the table has d=, so every bool
		// starts false.
		return a != null && "1".equals(a.def);
	}

	// the default text of a string arg
	public static String getDefaultString(int code, int arg)
	{
		Arg a = arg(code, arg);
		// Only d= supplies default text; no string spec in the table has it, so string args start
		// empty.
		return a == null || a.def == null ? "" : a.def;
	}

	// the items of an int arg shown as a spinner, or null when it is not one
	public static String[] getSpinnerLabels(Resources res, int code, int arg, TaskAction action)
	{
		Arg a = arg(code, arg);
		if (a == null || a.type != 0 || a.spinnerSize == 0)
			return null;
		// Camera args 6 to 9 of code 101 take their labels from the parallel label arrays instead
		// of placeholder ids, in the order scene, white balance, flash, focus.
		if (code == 101 && arg >= 6)
			return StringResources.getStrings(res,
				arg == 6 ? sceneLabels : arg == 7 ? whiteLabels : arg == 8 ? flashLabels : focusLabels);
		// Code 69's element-type spinner has sp=1 in the table, but it lists every type
		// ElementData reports.
		if (code == 69 && arg == 1) {
			ElementType[] types = ElementData.getTypes();
			String[] labels = new String[types.length];
			for (int i = 0; i < types.length; i++)
				labels[i] = ElementData.getTypeName(res, types[i]);
			return labels;
		}
		// One item per CPU, labelled with its index from 0.
		if (code == 915 && arg == 0) {
			String[] cpus = new String[RangeCheck.getCpuCount()];
			for (int i = 0; i < cpus.length; i++)
				cpus[i] = Integer.toString(i);
			return cpus;
		}
		return itemLabels(res, code, arg, a.spinnerSize);
	}

	private static String[] itemLabels(Resources res, int code, int arg, int size)
	{
		int[] ids = new int[size];
		for (int j = 0; j < size; j++)
			ids[j] = SPINNER_ID + code * 1000 + arg * 100 + j;
		return StringResources.getStrings(res, ids);
	}

	// a bool arg shown as a spinner of values (off, on, toggle...)
	public static boolean isValueSpinner(int code, int arg)
	{
		Arg a = arg(code, arg);
		return a != null && a.type == 3 && a.spinnerSize > 0;
	}

	public static String[] getValueLabels(int code, int arg)
	{
		return itemLabels(null, code, arg, arg(code, arg).spinnerSize);
	}

	// an arg that names a scene laid out as a preview in its row
	public static boolean isSceneArg(int code, int arg)
	{
		Arg a = arg(code, arg);
		return a != null && a.scene;
	}

	// the arg whose row depends on the others, or -1
	public static int getLinkedArg(int code)
	{
		Action action = action(code);
		return action == null ? -1 : action.linkedArg;
	}

	public static boolean hasLinkedArg(int code)
	{
		return getLinkedArg(code) != -1;
	}

	// code 135: which args the chosen mode (0 position, 1 label, 2 and 3 none) uses
	public static boolean isListArgEnabled(int mode, int arg)
	{
		// Example: mode 0 enables arg 1 but not arg 2, mode 1 the reverse, and modes 2 and 3
		// neither; every other arg stays enabled.
		if (arg == 1)
			return mode == 0;
		if (arg == 2)
			return mode == 1;
		return true;
	}

	// names offered at the top of a scene name picker: the built-in scenes
	public static Iterable<String> getVariableSuggestions(int code, int arg)
	{
		if (getArgKind(code, arg).equals("sname"))
			return Arrays.asList(SceneNames.BUILT_IN);
		return Collections.emptyList();
	}

	// --- audio

	// the stream a volume action sets, or -1
	public static int getVolumeStream(int code)
	{
		Action action = action(code);
		return action == null ? -1 : action.volumeStream;
	}

	// the RingtoneManager type of a ringtone-type spinner index
	public static int getRingtoneType(int index)
	{
		// An index out of range falls back to the ringtone type.
		return index >= 0 && index < ringtoneTypes.length ? ringtoneTypes[index] : ringtoneTypes[0];
	}

	// --- devices

	public static boolean hasSmsSupport(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	// code 133: spinner index 1 uses the camera's flash through the torch mode
	public static boolean isNewCameraMode(int index)
	{
		// Index 1 counts as the new mode only on SDK 23 and later; on older systems every index is
		// handled the old way.
		return index == 1 && Build.VERSION.SDK_INT >= 23;
	}

	// the power saver state is a global setting from API 21
	public static boolean canReadPowerSave(Context context)
	{
		return Build.VERSION.SDK_INT >= 21;
	}

	// a Settings.Secure location mode (0 off ... 3 high accuracy) as code 312's spinner index
	public static int convertMode(int mode)
	{
		// Example: mode 3 gives index 0 and mode 0 gives index 3, so the spinner lists the modes
		// in reverse order.
		return 3 - mode;
	}

	// plugin actions come and go with their apps (and the storage they are on)
	public static void refresh(PackageManager pm)
	{
		CodeNames.refresh(pm);
	}

	// --- intent categories

	public static String getCategoryName(int index)
	{
		// Index 0 (no category) and indexes out of range give null.
		return index > 0 && index < intentCategories.length ? intentCategories[index] : null;
	}

	// -1 for one that is not in the list
	public static int categoryCode(String category)
	{
		// The search starts at 1, so the empty entry at index 0 is never matched.
		for (int i = 1; i < intentCategories.length; i++)
			if (intentCategories[i].equals(category))
				return i;
		return -1;
	}

	// --- scenes

	public static Scene getBuiltInScene(Context context, String name)
	{
		// Only a built-in name gives a scene, and that scene holds nothing but its name.
		if (!SceneNames.isBuiltIn(name))
			return null;
		Scene scene = new Scene();
		scene.setName(name);
		return scene;
	}

	public static Scene getDefaultScene(Context context, int code, int arg)
	{
		return getBuiltInScene(context, SceneNames.BUILT_IN[0]);
	}

	// a scene arg holds the name of the scene the action shows
	public static void bindScene(Context context, ProfileStore store, Scene scene, TaskAction action, int arg,
		Object unused)
	{
		action.setArg(arg, scene.getName());
	}

	// a scene shown by a list action needs an element to list its items in
	public static SceneValidationError validateSceneArg(Resources res, int code, int arg, Scene scene)
	{
		// A scene with no elements is rejected with error id 1640 and its name; any element at all
		// lets it pass.
		if (scene.size() == 0)
			return new SceneValidationError(1640, scene.getName());
		return null;
	}

	// --- parsing

	// "n" or "n-m": the numbers, or null when the text is neither
	public static int[] parseNumberSpec(String text)
	{
		// The -1 limit keeps empty parts. A leading minus leaves the first part empty and is
		// rejected, so negative numbers cannot be written, and three or more parts also give null.
		// Example: "3-7" gives {3, 7}.
		String[] parts = text.trim().split("-", -1);
		if (parts.length > 2 || TextUtils.isEmpty(parts[0]))
			return null;
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			Integer n = Utils.parseInt(parts[i].trim());
			if (n == null)
				return null;
			numbers[i] = n;
		}
		return numbers;
	}

	// --- new actions

	// the arg types of a code; a new action gets its args from here
	static void initArgs(TaskAction action)
	{
		int code = action.getCode();
		for (int i = 0; i < getArgCount(code); i++) {
			// String args are set to their default text; for every other type only the matching
			// getter is called.
			switch (getArgType(code, i))
			{
			case 0: action.getIntArg(i); break;
			case 1: action.setArg(i, getDefaultString(code, i)); break;
			case 2: action.getAppArg(i); break;
			case 3: action.getBoolArg(i); break;
			case 4: action.getImageArg(i); break;
			// Type 5, and a type of -1 from a letter not in the type list, both fall through to
			// the bundle getter.
			default: action.getBundleArg(i); break;
			}
		}
	}
}
