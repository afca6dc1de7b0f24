/*
 * Keeps the user's variables as string entries in the app's shared preferences, keyed by the
 * %name, and uses regular expressions to decide which texts are names, locals, globals or
 * built-ins. Setting or clearing a variable writes the preference and then broadcasts VSETUM or
 * VCLEARUM with the name, to this app only, so the monitor can check whatever watches it.
 * Built-ins are a pair of parallel id and name tables, and readBuiltIn fills some of them from
 * device services. The referenced sets record which built-ins the user's data uses, each guarded
 * by its own lock, so monitors can be started only where they are needed.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;
import android.widget.EditText;
import java.util.Collection;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * The user's variables and the rules for their names. A variable name is % then a letter, then letters,
 * digits or underscores. A name with a capital letter is global and kept in the app's preferences under
 * its own name (no setting starts with %); all capitals are the built-in ones. Other names are local to
 * the running task.
 */
public class VariableStore
{
	/**
	 * At least two characters must follow the %, and the first must be a letter: "%ab" matches,
	 * while "%a" and "%1a" do not.
	 */
	private static final Pattern NAME = Pattern.compile("%[A-Za-z][A-Za-z0-9_]+");

	public static boolean isValidName(String name)
	{
		return name != null && NAME.matcher(name).matches();
	}

	/**
	 * Local means no capital letter: "%my_var2" is local, "%My_var2" is global, and an invalid
	 * name is neither.
	 */
	public static boolean isLocalName(String name)
	{
		return isValidName(name) && name.equals(name.toLowerCase());
	}

	public static boolean isGlobal(String name)
	{
		return isValidName(name) && !isLocalName(name);
	}

	/**
	 * All capitals counts: "%SCREEN" qualifies, but so does any valid all-capital name such as
	 * "%AB1", whether or not it is in the built-in table.
	 */
	public static boolean isBuiltIn(String name)
	{
		return isValidName(name) && name.equals(name.toUpperCase());
	}

	/**
	 * Uses find, not matches, so a name anywhere in the text counts, as in "x is %ab now".
	 */
	public static boolean containsVariable(String text)
	{
		return text != null && NAME.matcher(text).find();
	}

	/**
	 * Gives null when no such preference exists. Built-ins and user names are read the same way.
	 */
	public static String getValue(Context context, String name)
	{
		return Utils.getPrefs(context).getString(name, null);
	}

	public static void setValue(Context context, String name, String value)
	{
		// commit writes synchronously, so a getValue that follows sees the new value.
		Utils.getPrefs(context).edit().putString(name, value).commit();
	}

	public static void clearVariable(Context context, String name)
	{
		Utils.getPrefs(context).edit().remove(name).commit();
	}

	// the user's global variables, with the given extra names, sorted
	public static ArrayList<String> getVariableNames(Context context, ArrayList<String> extra)
	{
		// Only preference keys with a capital letter pass isGlobal, which leaves out the app's own
		// settings. The extra names are added unchecked, with duplicates dropped by a linear
		// contains. Everything is then sorted in String order, so "%Zed" comes before "%abc".
		ArrayList<String> names = new ArrayList<>();
		for (String key : Utils.getPrefs(context).getAll().keySet())
			if (isGlobal(key) && !names.contains(key))
				names.add(key);
		if (extra != null)
			for (String name : extra)
				if (!names.contains(name))
					names.add(name);
		Collections.sort(names);
		return names;
	}

	// --- for the argument editors and the task editor

	private static final Pattern REFERENCE = Pattern.compile("%[A-Za-z0-9_]+");

	// every %word in the text is a valid variable name
	public static boolean variablesValid(String text)
	{
		// REFERENCE also finds a digit-first or one-character word such as "%1x" or "%a", which
		// then fails isValidName and makes the whole text invalid. Text with no % is valid.
		Matcher m = REFERENCE.matcher(text);
		while (m.find())
			if (!isValidName(m.group()))
				return false;
		return true;
	}

	// %par1, %par2...: the values a task is called with
	public static boolean isParamVariable(String name)
	{
		// matches needs the whole name: "%par12" is a parameter, while "%par" and "%par1x" are
		// not.
		return name.matches("%par[0-9]+");
	}

	// a reference into a Java object (%name.field, %name[index]), not a plain variable
	public static boolean isJavaVariable(String name)
	{
		// True for a text that starts with % and a word but is not wholly a valid name. For
		// example, "%obj.field" qualifies, because lookingAt matches "%obj" at the start while the
		// full text fails NAME.
		return !isValidName(name) && REFERENCE.matcher(name).lookingAt();
	}

	// Java object references are refused where conditions are plain
	public static boolean javaAllowed(String name)
	{
		return false;
	}

	// what an "if" condition can test: a plain variable or a Java object reference
	public static boolean isSupported(String name)
	{
		return isValidName(name) || isJavaVariable(name);
	}

	// the built-in variables (index order), for the variable lists; internal ones too when asked
	public static void fillSystemVariables(Context context, List<String> names, List<Integer> indices, boolean internal)
	{
		for (int i = 0; getBuiltInName(i) != null; i++)
		{
			names.add(getBuiltInName(i));
			indices.add(i);
		}
	}

	// a built-in variable that has a value now
	public static boolean isAvailable(Context context, int index)
	{
		return getValue(context, getBuiltInName(index)) != null;
	}

	// the action's args, or with conditions its conditions, refer to variables
	public static boolean usesVariables(TaskAction action, boolean withConditions)
	{
		for (int i = 0; i < action.getArgCount(); i++)
		{
			int type = action.getArgType(i);
			// Arg type 0 is an int arg that may be bound to a variable, and type 1 is a string arg
			// whose text is searched. Args of other types never count.
			if (type == 0 && action.getIntArg(i).isVariable())
				return true;
			if (type == 1 && containsVariable(action.getStringArg(i).getValue()))
				return true;
		}
		// Both sides of each condition are searched, but only when asked to and only when the
		// action has conditions.
		if (withConditions && action.hasConditions())
			for (SourceFactory condition : action.conditions())
				if (containsVariable(condition.getLhs()) || containsVariable(condition.getRhs()))
					return true;
		return false;
	}

	/**
	 * Gives an editor started for an element's task (ActionEdit) the variable names to offer
	 * ("dvn"): the event's own (relevant) with the global ones.
	 */
	public static void addVariableNames(Context context, ProfileStore store, Task task, Intent intent, ArrayList<String> relevant)
	{
		intent.putStringArrayListExtra("dvn", getVariableNames(context, relevant));
	}

	// the text names a variable the wrong way: a % and a word that is no valid variable name
	public static boolean hasBadVariable(String text)
	{
		// Does the same check as variablesValid, inverted, except that null is read as empty text
		// and so has no bad variable.
		Matcher m = Pattern.compile("%[A-Za-z0-9_]+").matcher(text == null ? "" : text);
		while (m.find())
			if (!isValidName(m.group()))
				return true;
		return false;
	}

	// --- what the action editor checks

	private static final Pattern REF = Pattern.compile("%[A-Za-z][A-Za-z0-9_]+(\\([^()]*\\))?");

	// a name, or an array element such as %list(2)
	public static boolean isValidVariableRef(String text)
	{
		// "%list(2)" and "%list()" match, but nested parentheses such as "%list(f(1))" do not, and
		// neither does any text after the closing ")".
		return text != null && REF.matcher(text).matches();
	}

	// text that stands for one variable: a % and no spaces
	public static boolean isPlainVariable(String text)
	{
		// "%my var" is refused because of its space. The text after the % is not otherwise
		// checked, so "%" alone passes.
		return text.startsWith("%") && !text.matches(".*\\s.*");
	}

	// a picked variable goes into the edit
	public static void prepareInsert(EditText edit)
	{
		edit.requestFocus();
	}

	// the variables a task can read: the globals and the task's own names
	public static Collection<String> getVariableScope(Context context, ArrayList<String> taskNames)
	{
		// Returns the same list as getVariableNames, with the task's names as the extras.
		return getVariableNames(context, taskNames);
	}

	// --- built-in variables, as the monitor keeps them

	// the built-in variables by id: the monitor sets them from what the device reports
	private static final int[] BUILT_IN_IDS = {
		0, 3, 9, 17, 18, 19, 21, 39, 40, 44, 46, 48, 50, 59, 60, 63, 65, 66, 67, 70, 72, 77, 78,
		79, 80, 81, 82, 83, 84, 85, 86, 90, 92, 93, 94, 95, 96, 97, 98, 99, 101, 103,
	};
	/**
	 * Parallel to BUILT_IN_IDS: the name at index i belongs to the id at index i, so the two
	 * arrays must change together. For example, index 14 pairs id 60 with "%MTRACK".
	 */
	private static final String[] BUILT_IN_NAMES = {
		"%AIR", "%BLUE", "%CLIP", "%CELLID", "%CELLSIG", "%CELLSRV", "%CALLS", "%GPS", "%HEART", "%HUMIDITY", "%INTERRUPT",
		"%LAPP", "%LIGHT", "%MFIELD", "%MTRACK", "%NTITLE", "%PRESSURE", "%PACTIVE", "%PENABLED", "%SCREEN", "%SILENT",
		"%TIMER", "%TNET", "%SMSRF", "%SMSRN", "%SMSRB", "%SMSRD", "%MMSRS", "%SMSRT", "%TEMP", "%TETHER", "%UIMODE",
		"%VOICE", "%VOLA", "%VOLC", "%VOLD", "%VOLM", "%VOLN", "%VOLR", "%VOLS", "%WIFI", "%WIN",
	};
	// the received-text variables, from the sender's number to the time
	private static final int SMS_FIRST = 79, SMS_LAST = 84;
	// audio streams by the volume variable that reports them (93 %VOLA ... 99 %VOLS)
	private static final int[] VOLUME_STREAMS = { 4, 0, 8, 3, 5, 2, 1 };

	// the built-in variables the user's profiles, tasks and scenes refer to
	private static final Set<Integer> referenced = new HashSet<>();
	// the last value read of a built-in (to tell a change)
	private static final Map<Integer, String> cached = new HashMap<>();

	public static String getBuiltInName(int id)
	{
		// Searches the id table linearly: getBuiltInName(60) finds 60 at index 14 and returns
		// "%MTRACK". An id not in the table gives null.
		for (int i = 0; i < BUILT_IN_IDS.length; i++)
			if (BUILT_IN_IDS[i] == id)
				return BUILT_IN_NAMES[i];
		return null;
	}

	// the id of a built-in variable, -1 for another name
	public static int getVariableId(String name)
	{
		// The reverse of getBuiltInName. Names compare case-sensitively, so "%SCREEN" gives 70
		// while "%screen" gives -1.
		for (int i = 0; i < BUILT_IN_NAMES.length; i++)
			if (BUILT_IN_NAMES[i].equals(name))
				return BUILT_IN_IDS[i];
		return -1;
	}

	// a built-in variable the monitor keeps
	public static boolean isMonitoredVariable(String name)
	{
		return getVariableId(name) != -1;
	}

	// adds to names the variables text refers to
	static void findVariables(String text, Set names)
	{
		// Adds only matches of NAME, so "%a" is skipped. A null text adds nothing.
		if (text == null)
			return;
		Matcher m = NAME.matcher(text);
		while (m.find())
			names.add(m.group());
	}

	// forgets which built-ins are referred to, before the user's data is scanned again
	public static void reset()
	{
		// The set is locked on itself here and in every reader, because scans and monitors may
		// reach it from different threads.
		synchronized (referenced) {
			referenced.clear();
		}
	}

	// the name is referred to by the user's data
	static void addUse(String name)
	{
		// Records only names in the built-in table, stored by id. Other names are ignored.
		int id = getVariableId(name);
		if (id != -1)
			synchronized (referenced) {
				referenced.add(id);
			}
	}

	public static Set<Integer> getNeeded()
	{
		synchronized (referenced) {
			// Returns a copy made under the lock, so callers can iterate it while addUse or reset
			// change the set.
			return new HashSet<>(referenced);
		}
	}

	public static boolean isReferenced(int id)
	{
		synchronized (referenced) {
			return referenced.contains(id);
		}
	}

	// a built-in that needs the phone state receiver: the cell signal and service
	public static boolean needsPhoneState(int id)
	{
		return (id == 18 || id == 19) && isReferenced(id);
	}

	// the missed calls variable needs the call log monitor
	public static boolean needsCallLogMonitor()
	{
		return isReferenced(21);
	}

	// the clipboard variable needs the clipboard monitor
	public static boolean needsClipboardMonitor()
	{
		return isReferenced(9);
	}

	// a received-text variable is referred to
	public static boolean isSmsWanted()
	{
		// Ids 79 through 84 are %SMSRF, %SMSRN, %SMSRB, %SMSRD, %MMSRS and %SMSRT in the table.
		for (int id = SMS_FIRST; id <= SMS_LAST; id++)
			if (isReferenced(id))
				return true;
		return false;
	}

	// variables can be read and written: the user has unlocked the device since it started
	public static boolean isReady(Context context)
	{
		UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
		// Before API 24, where user unlocking and isUserUnlocked begin, this always returns true.
		// A missing UserManager also counts as ready.
		return Build.VERSION.SDK_INT < 24 || um == null || um.isUserUnlocked();
	}

	public static String getValue(Context context, int id)
	{
		return getValue(context, getBuiltInName(id));
	}

	// sets a built-in and tells whoever watches it
	public static void set(Context context, int id, String value)
	{
		// Writes the given value first. notifyChanged then overwrites it with the device's reading
		// for the built-ins that readBuiltIn handles, so for those ids the value passed here is
		// replaced. For others, such as 60, it stays.
		setValue(context, getBuiltInName(id), value);
		notifyChanged(context, getBuiltInName(id));
	}

	public static void clear(Context context, int id)
	{
		clearVariable(context, getBuiltInName(id));
		// Clearing only removes the preference and broadcasts VCLEARUM; nothing is read from the
		// device.
		sendChange(context, getBuiltInName(id), false);
	}

	/**
	 * Sets a variable: a local one in locals (when given), else the user's. With notify, events and
	 * states that watch it hear of it.
	 */
	public static void setVariable(Context context, String name, String value, boolean notify, Bundle locals, String tag)
	{
		Logger.debug(tag, "set " + name);
		// A non-null locals bundle takes the value in place of the preferences, so a local never
		// reaches storage. The broadcast still goes out when notify is set.
		if (locals != null)
			locals.putString(name, value);
		else
			setValue(context, name, value);
		if (notify)
			sendChange(context, name, true);
	}

	// clears a variable (all variables whose names fit it, asPattern), the user's when global, else in locals
	public static void clearVariable(Context context, String name, boolean asPattern, boolean global, boolean notify, Bundle locals)
	{
		List<String> names = new ArrayList<>();
		if (asPattern) {
			// Only * is a wildcard; the rest is used as a regular expression as it stands, so
			// "%temp*" becomes "%temp.*" and matches "%temp1" and "%tempX". Global patterns are
			// tried against the stored global names, and others against the keys of locals.
			Pattern p = Pattern.compile(name.replace("*", ".*"));
			for (String n : global ? getVariableNames(context, null) : new ArrayList<>(locals.keySet()))
				if (p.matcher(n).matches())
					names.add(n);
		}
		else
			names.add(name);
		// When global is false and locals is null, nothing is removed, but notify still broadcasts
		// a clear for each name.
		for (String n : names) {
			if (global)
				clearVariable(context, n);
			else if (locals != null)
				locals.remove(n);
			if (notify)
				sendChange(context, n, false);
		}
	}

	// clears the variables text names ("/" between names), as action 549 does
	public static void clearVariables(Context context, String text)
	{
		// "%a / %Bb" splits into "%a " and " %Bb", which are trimmed. "%a" fails isValidName and
		// is skipped, while "%Bb" is cleared from the preferences with a broadcast.
		for (String name : text.split("/"))
			if (isValidName(name.trim()))
				clearVariable(context, name.trim(), false, true, true, null);
	}

	// the built-in's value read again from the device (for those read so), then told to whoever watches it
	public static void notifyBuiltInChanged(Context context, int id)
	{
		notifyChanged(context, getBuiltInName(id));
	}

	public static void notifyChanged(Context context, String name)
	{
		int id = getVariableId(name);
		// Names outside the table skip the device read. A null reading, from a built-in not read
		// from the device or a missing service, leaves the stored value untouched. The set
		// broadcast goes out either way.
		String value = id == -1 ? null : readBuiltIn(context, id);
		if (value != null)
			setValue(context, name, value);
		sendChange(context, name, true);
	}

	// a variable was set or cleared: the monitor checks the events and states that watch it
	private static void sendChange(Context context, String name, boolean set)
	{
		// setPackage limits delivery to receivers in this app, and the name travels as the "vname"
		// extra.
		context.sendBroadcast(new Intent(set ? "net.ixletro.android.tasker.VSETUM" : "net.ixletro.android.tasker.VCLEARUM")
			.setPackage(context.getPackageName()).putExtra("vname", name));
	}

	/**
	 * The built-in's value as the device reports it now, for those read so (airplane mode, Bluetooth,
	 * GPS, screen, ringer, interruptions, UI mode, Wi-Fi, volumes); null for the others.
	 */
	public static String readBuiltIn(Context context, int id)
	{
		ContentResolver cr = context.getContentResolver();
		switch (id) {
			case 0:
				// Any non-zero setting means on, and a missing setting reads as 0, which means
				// off.
				return onOff(Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
			case 3: {
				BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
				return ba == null ? null : onOff(ba.isEnabled());
			}
			case 39: {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				return lm == null ? null : onOff(lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
			}
			case 46: {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Reports the current interruption filter as its integer, and only from API 23 on.
				return nm == null || Build.VERSION.SDK_INT < 23 ? null : String.valueOf(nm.getCurrentInterruptionFilter());
			}
			case 70: {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				return pm == null ? null : onOff(pm.isInteractive());
			}
			case 72: {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// The silent ringer mode reads as "on", vibrate as "vibrate", and every other mode
				// as "off".
				return am == null ? null : am.getRingerMode() == AudioManager.RINGER_MODE_SILENT ? "on"
					: am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "off";
			}
			case 90: {
				UiModeManager um = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
				// A missing service gives type 0, which matches neither car nor desk, so the
				// result is "normal".
				int type = um == null ? 0 : um.getCurrentModeType();
				return type == Configuration.UI_MODE_TYPE_CAR ? "car" : type == Configuration.UI_MODE_TYPE_DESK ? "desk" : "normal";
			}
			case 101: {
				// The Wi-Fi service is fetched from the application context rather than from the
				// given context.
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				return wm == null ? null : onOff(wm.isWifiEnabled());
			}
			default:
				// Volume ids 93 to 99 index VOLUME_STREAMS from 0. For example, id 96 (%VOLM)
				// reads stream VOLUME_STREAMS[3], which is 3.
				if (id >= 93 && id <= 99) {
					AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					return am == null ? null : String.valueOf(am.getStreamVolume(VOLUME_STREAMS[id - 93]));
				}
				return null;
		}
	}

	private static String onOff(boolean on)
	{
		return on ? "on" : "off";
	}

	public static String getCachedBuiltIn(int id)
	{
		// The cache has its own lock, separate from the one on referenced.
		synchronized (cached) {
			return cached.get(id);
		}
	}

	public static void cacheBuiltIn(int id, String value)
	{
		synchronized (cached) {
			cached.put(id, value);
		}
	}

	// the volume variable of an audio stream, null for a stream without one
	public static String getVolumeVarName(int stream)
	{
		// The inverse of the volume lookup in readBuiltIn: stream 3 sits at index 3, which gives
		// the name of id 96, "%VOLM". A stream not in the table gives null.
		for (int i = 0; i < VOLUME_STREAMS.length; i++)
			if (VOLUME_STREAMS[i] == stream)
				return getBuiltInName(93 + i);
		return null;
	}

	// the music track playing (%MTRACK); told to its watchers when it changes, or always with force
	public static void setTrack(Context context, String track, boolean force)
	{
		// Compares with the stored %MTRACK (id 60), so an unchanged track sends no broadcast
		// unless forced.
		if (force || !track.equals(getValue(context, 60)))
			set(context, 60, track);
	}

	public static void clearTrack(Context context, boolean force)
	{
		// Without force, nothing is cleared or broadcast when %MTRACK holds no value.
		if (force || getValue(context, 60) != null)
			clear(context, 60);
	}

	// the tether types on, as %TETHER holds them: "wifi", "usb", "bt", comma between
	public static String tetherValue(boolean wifi, boolean usb, boolean bt)
	{
		StringBuilder sb = new StringBuilder();
		// Keeps the fixed order wifi, usb, bt and skips the ones that are off: (true, false, true)
		// gives "wifi,bt", and all off gives an empty string.
		for (String type : new String[] { wifi ? "wifi" : null, usb ? "usb" : null, bt ? "bt" : null })
			if (type != null)
				sb.append(sb.length() > 0 ? "," : "").append(type);
		return sb.toString();
	}

	// the user's variables in text replaced by their values; unknown ones are left as they are
	public static String replaceVariables(Context context, String text)
	{
		// Text without a % is returned as it is, without building a matcher.
		if (text == null || text.indexOf('%') == -1)
			return text;
		Matcher m = NAME.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// Values come only from the preferences, so a name with no stored value, such as a
			// local, stays in the text. With %Day set to "Mon", "%Day and %today" becomes "Mon and
			// %today".
			String value = getValue(context, m.group());
			// quoteReplacement makes $ and backslashes in a value literal, rather than group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// a text (an intent extra's key) as a local variable name without the %: lower case, other characters as _
	public static String toVarName(String key)
	{
		// "Alarm-Time" gives "alarm_time". A result that does not start with a letter gets a
		// leading v, so "2x" gives "v2x" and an empty key gives "v".
		String name = key.toLowerCase().replaceAll("[^a-z0-9_]", "_");
		return name.length() > 0 && Character.isLetter(name.charAt(0)) ? name : "v" + name;
	}

	// an element of an array variable (%arr3) stands for the array too (%arr)
	public static boolean hasAlias(String name)
	{
		// The digits must follow at least two leading characters, and the character just before
		// them must be a letter or underscore: "%arr3" has an alias, while "%a3" and "%arr" do
		// not.
		return name != null && name.matches("%[A-Za-z][A-Za-z0-9_]*[A-Za-z_][0-9]+");
	}

	public static String getAlias(String name)
	{
		// Strips the trailing digits: "%arr3" gives "%arr", and "%a12b" stays unchanged.
		return name.replaceAll("[0-9]+$", "");
	}

	// the voice recognition's results (%VOICE), comma between
	public static void setVoiceResult(Context context, int id, String results)
	{
		set(context, id, results);
	}

	// the voice recognition heard nothing
	public static void setVoiceResult(Context context, int id)
	{
		// Clearing sends VCLEARUM, so watchers see the result removed rather than set.
		clear(context, id);
	}

	// --- the variables that tasks refer to (the monitor keeps the built-in ones of these up to date)

	// filled by markReferences; MonitorService's scan starts it empty
	static final Set<String> referencedNames = new HashSet<>();

	// the variables the text refers to; includeLocal: local ones too
	public static void markReferences(String text, boolean includeLocal)
	{
		if (text == null)
			return;
		// Without includeLocal, all-lowercase names are skipped, so only names with a capital
		// letter are recorded.
		Matcher m = NAME.matcher(text);
		while (m.find())
			if (includeLocal || !isLocalName(m.group()))
				referencedNames.add(m.group());
	}

	// the variables the action's args refer to
	public static void markReferences(TaskAction action, boolean includeLocal)
	{
		// Mirrors usesVariables: a type 0 arg contributes the variable it is bound to, and a type
		// 1 arg contributes the names in its text. Conditions are not scanned.
		for (int i = 0; i < action.getArgCount(); i++)
		{
			int type = action.getArgType(i);
			if (type == 0 && action.getIntArg(i).isVariable())
				markReferences(action.getIntArg(i).getVariable(), includeLocal);
			else if (type == 1)
				markReferences(action.getStringArg(i).getValue(), includeLocal);
		}
	}
}
