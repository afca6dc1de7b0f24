/*
 * Gathers small helpers that the editors, widgets and monitor call directly, with no order between
 * them. They cover reading the app's two preference files, showing toasts and dialogs, view and
 * text tweaks, number and path parsing, platform version tests, device settings and state queries,
 * and copying and trimming files. Almost every method is static and stateless. The only shared
 * state is mediaSession, which setListening replaces on each call, releasing the old session
 * first, so at most one session is active at a time.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.Collection;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import java.util.Collections;
import java.util.List;
import java.io.Closeable;
import java.io.IOException;

public class Utils
{
	public static SharedPreferences getPrefs(Context context)
	{
		// Opens the private settings file; UpdateChecker reads its "ups" key through here.
		return context.getSharedPreferences(PrefNames.SETTINGS, Context.MODE_PRIVATE);
	}

	// the app's folder on the device's shared storage
	public static File getStorageDir()
	{
		// Only names the folder; nothing here creates it, which ensureDir does when asked.
		return new File(Environment.getExternalStorageDirectory(), "Ixletro");
	}

	public static int getTextWidth(String s, Paint paint)
	{
		// Rounds up, so the width is never less than the measured one: 10.2 px gives 11.
		return (int) Math.ceil(paint.measureText(s));
	}

	// messages to the user; each returns false, the "not ok" result of the check that shows it

	public static boolean showMessage(Context context, int id, Object... args)
	{
		// Messages, warnings and errors all end in the same long toast; the kind changes nothing
		// in how it looks.
		return flash(context, StringResources.getString(context, id, args));
	}

	public static boolean showMessageText(Context context, String text, Object... args)
	{
		// The args are appended after spaces, not formatted: "Saved" with 3 gives "Saved 3".
		return flash(context, withArgs(text, args));
	}

	public static boolean showWarning(Context context, int id, Object... args)
	{
		return flash(context, StringResources.getString(context, id, args));
	}

	public static boolean showWarningText(Context context, String text, Object... args)
	{
		return flash(context, withArgs(text, args));
	}

	public static boolean showError(Context context, int id, Object... args)
	{
		return flash(context, StringResources.getString(context, id, args));
	}

	public static boolean showErrorText(Context context, String text, Object... args)
	{
		return flash(context, withArgs(text, args));
	}

	// a titled message: a dialog in a running activity, else a toast (length 1: long)
	public static void showMessage(Context context, int titleId, int textId, int length)
	{
		showMessage(context, StringResources.getString(context, titleId), StringResources.getString(context, textId), length);
	}

	public static void showMessage(Context context, String title, String text, int length)
	{
		// A finishing activity cannot host a dialog, so it falls back to a toast. The toast reads
		// "Title: text", or just the text when the title is empty.
		if (context instanceof Activity && !((Activity) context).isFinishing())
			new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(R.string.button_label_ok, null)
				.show();
		else
			Toast.makeText(context, title.length() == 0 ? text : title + ": " + text,
				length == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	private static boolean flash(Context context, String text)
	{
		// Always long, whichever show method called it.
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		return false;
	}

	private static String withArgs(String text, Object[] args)
	{
		StringBuilder s = new StringBuilder(text);
		// With no args the text comes back unchanged, and a null arg is written as "null".
		for (Object arg : args)
			s.append(' ').append(arg);
		return s.toString();
	}

	// String.format where the text has a format, else the args follow it (hidden-id placeholders)
	public static String format(String fmt, Object... args)
	{
		// Any percent sign sends the text to String.format: "%d tasks" with 3 gives "3 tasks",
		// while "Tasks" with 3 gives "Tasks 3".
		if (fmt.indexOf('%') != -1)
			return String.format(fmt, args);
		return withArgs(fmt, args);
	}

	public static String getText(TextView view)
	{
		return view.getText().toString();
	}

	public static void setText(TextView view, String text)
	{
		view.setText(text);
		// In an edit field the cursor moves past the new text, so typing carries on at its end.
		if (view instanceof EditText)
			moveCursorToEnd((EditText) view);
	}

	/**
	 * The view must exist in the activity and be a TextView, or the cast or the call fails.
	 */
	public static void setViewText(Activity activity, int viewId, int strId)
	{
		((TextView) activity.findViewById(viewId)).setText(StringResources.getString(activity, strId));
	}

	public static void moveCursorToEnd(EditText edit)
	{
		edit.setSelection(edit.getText().length());
	}

	public static void setShown(View view, boolean shown)
	{
		// GONE, not INVISIBLE: a hidden view takes no space in its layout.
		view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public static void setListHeight(View view, int px)
	{
		// The view must already have layout params, which it gets once it is added to a parent.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = px;
		view.setLayoutParams(lp);
	}

	public static int dpToPx(int dp)
	{
		// Uses the system's display density, not the activity's: 16 dp at density 2.625 gives 42
		// px.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static ArrayAdapter<String> makeArrayAdapter(Context context, int arrayId)
	{
		return makeStringAdapter(context, StringResources.getStringArray(context, arrayId));
	}

	public static ArrayAdapter<String> makeStringAdapter(Context context, String[] items)
	{
		// The closed spinner uses the platform's item layout, and the open list uses its dropdown
		// layout.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	public static boolean isEmpty(Collection<?> c)
	{
		// Null counts as empty, so callers need no separate null check.
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Object[] a)
	{
		return a == null || a.length == 0;
	}

	public static int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	// from Lollipop on, the platform no longer tells other apps' running tasks
	public static boolean isRestricted()
	{
		return getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static Integer parseInt(String s)
	{
		try
		{
			// Leading and trailing spaces are dropped, so " 12 " gives 12. The text must not be
			// null; parseInteger also accepts null.
			return Integer.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static int indexOf(String s, String[] items)
	{
		// The first match wins when an item repeats, e.g. "b" in {"a","b","b"} gives 1. Items must
		// not be null, since equals is called on each item.
		if (items != null)
			for (int i = 0; i < items.length; i++)
				if (items[i].equals(s))
					return i;
		return -1;
	}

	public static int indexOf(int n, int[] items)
	{
		if (items != null)
			for (int i = 0; i < items.length; i++)
				if (items[i] == n)
					return i;
		return -1;
	}

	public static String[] toStringArray(Collection<?> c)
	{
		String[] a = new String[c.size()];
		int i = 0;
		for (Object o : c)
			a[i++] = String.valueOf(o);
		return a;
	}

	// the device's main shared storage
	public static File primaryStorageDir()
	{
		return Environment.getExternalStorageDirectory();
	}

	public static boolean ensureDir(File dir)
	{
		// True when the folder is already there or could be made. False when a plain file has that
		// name or mkdirs fails.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static long downloadFile(Context context, String title, Uri from, File to, String mimeType, String description)
	{
		// The destination is a file URI. The returned id is the DownloadManager's handle for
		// querying or cancelling the download later.
		DownloadManager.Request request = new DownloadManager.Request(from)
			.setTitle(title)
			.setMimeType(mimeType)
			.setDestinationUri(Uri.fromFile(to));
		if (description != null)
			request.setDescription(description);
		return ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	// --- for the argument rows (HasArgsEdit) and the task editor (MacroEdit)

	// removes the child of the given id from the group
	public static void removeChildById(android.view.ViewGroup group, int id)
	{
		// findViewById searches the whole subtree, so the child may be nested; it is removed from
		// its own parent, which need not be the group.
		android.view.View child = group.findViewById(id);
		if (child != null)
			((android.view.ViewGroup) child.getParent()).removeView(child);
	}

	// adds the text at the end, after the separator
	public static void appendText(android.widget.EditText edit, String text, String separator)
	{
		// "a" with text "b" and separator ", " gives "a, b"; an empty field also gets the
		// separator first.
		edit.append(separator + text);
	}

	// a run icon: the play image, labelled with string labelId, usable or not
	public static void setImageIcon(android.app.Activity activity, android.widget.ImageView view, int labelId, boolean enabled)
	{
		// The image is always the play icon; only the label and the enabled state vary.
		view.setImageResource(R.drawable.hd_ab_av_play);
		view.setContentDescription(StringResources.getString(activity, labelId));
		view.setEnabled(enabled);
	}

	// a scene's size as the scene editor shows it: "720x1280"
	public static String formatSize(int width, int height)
	{
		return width + "x" + height;
	}

	// a zoom factor as the scene editor shows it: "x1.60"
	public static String formatScale(double scale)
	{
		// Locale.US keeps a point as separator in every locale: 1.6 gives "x1.60".
		return String.format(java.util.Locale.US, "x%.2f", scale);
	}

	// the help (helpId) and user guide index (indexId) items of an editor's menu
	public static void setMenuIcons(android.app.Activity activity, android.view.Menu menu, int helpId, int indexId)
	{
		// Both items use group 0 and order 0. The caller's ids are what its item selection handler
		// matches on.
		menu.add(0, helpId, 0, R.string.help);
		menu.add(0, indexId, 0, R.string.userguide);
	}

	// a button's help: its text (a string id) as its description, and with tip as its tooltip
	public static void setHelp(android.app.Activity activity, android.view.View view, int strId, boolean tip)
	{
		String text = StringResources.getString(activity, strId);
		view.setContentDescription(text);
		// Tooltips exist only from API 26; below that, only the description is set.
		if (tip && android.os.Build.VERSION.SDK_INT >= 26)
			view.setTooltipText(text);
	}

	// shows (show) or hides the soft keyboard of the text field
	public static void setKeyboardShown(android.app.Activity activity, android.widget.EditText edit, boolean show, int flags, long delay)
	{
		android.view.inputmethod.InputMethodManager imm =
			(android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Showing needs the field itself; hiding needs the token of the window it sits in.
		if (show)
			imm.showSoftInput(edit, 0);
		else
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	// the activity's class name, shortened to ".Name" when it lies in the package
	public static String shortActivityName(String pkg, String cls)
	{
		// The dot in the test keeps near misses whole: with package "a.b", "a.b.Main" gives
		// ".Main", but "a.bc.Main" stays as it is.
		return cls.startsWith(pkg + ".") ? cls.substring(pkg.length()) : cls;
	}

	// starts the activity; false when no activity handles the intent
	public static boolean startActivitySafe(Context context, android.content.Intent intent)
	{
		try
		{
			// Only a missing handler is caught; any other failure of startActivity goes to the
			// caller.
			context.startActivity(intent);
			return true;
		}
		catch (android.content.ActivityNotFoundException e)
		{
			Logger.warn("Utils", "no activity for " + intent);
			return false;
		}
	}

	// whether the device's location is on: in any mode (-1), or in the given Settings.Secure location mode
	public static boolean isLocationOn(Context context, int mode)
	{
		// An unset location mode reads as off. For example, mode -1 with high accuracy on gives
		// true.
		int current = android.provider.Settings.Secure.getInt(context.getContentResolver(),
			android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_OFF);
		return mode == -1 ? current != android.provider.Settings.Secure.LOCATION_MODE_OFF : current == mode;
	}

	// the number, or null when the text is not one
	public static Double parseDouble(String s)
	{
		try
		{
			// Besides ordinary numbers, Double.valueOf also accepts forms such as "1e3", "NaN" and
			// "Infinity".
			return Double.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	// the help items of a screen's menu: its own help page, and the user guide
	public static void addHelpMenuItems(android.app.Activity activity, android.view.Menu menu, int helpThisId, int helpIndexId)
	{
		// Same items as setMenuIcons, but with Menu.NONE group and order and titles read as
		// strings.
		menu.add(android.view.Menu.NONE, helpThisId, android.view.Menu.NONE, activity.getString(R.string.help));
		menu.add(android.view.Menu.NONE, helpIndexId, android.view.Menu.NONE, activity.getString(R.string.userguide));
	}

	// the number with the given decimals, always with a point (not the locale's separator)
	public static String formatFloat(float value, int decimals)
	{
		// Rounds to the given places with a point in every locale: 3.14159 with 2 gives "3.14".
		return String.format(java.util.Locale.US, "%." + decimals + "f", value);
	}

	// a short vibration; with haptic, only when the user allows haptic feedback (Settings)
	public static void vibrate(Context context, int millis, boolean haptic)
	{
		// Without haptic, the user's haptic setting is not consulted.
		if (haptic && !Settings.isHaptic(context))
			return;
		android.os.Vibrator v = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A device with no vibrator just gets no vibration.
		if (v != null && v.hasVibrator())
			v.vibrate(millis);
	}

	public static <T> java.util.List<T> toList(java.util.Set<T> set)
	{
		// The list is a separate copy in the set's iteration order, so changes to one leave the
		// other as it was.
		return new java.util.ArrayList<>(set);
	}

	// Android 6.0, whose location setting the state editor warns about
	public static boolean isAffectedDevice()
	{
		return android.os.Build.VERSION.SDK_INT == 23;
	}

	// each word (after a space, dot or underscore) starting with a capital: "camera.flash" gives "Camera.Flash"
	public static String toTitle(String s)
	{
		StringBuilder b = new StringBuilder(s.length());
		boolean start = true;
		for (char c : s.toCharArray()) {
			b.append(start ? Character.toUpperCase(c) : c);
			// Capitals follow a space, dot or underscore in the previous character, and other
			// letters keep their case: "a_b c" gives "A_B C", and "gPS" gives "GPS".
			start = c == ' ' || c == '.' || c == '_';
		}
		return b.toString();
	}

	// --- used by the action editor

	// "a/b.WAV" -> "wav" (".wav" withDot); "" without one
	public static String getExtension(String path, boolean withDot)
	{
		// Only the last name counts, so a dot in a folder is ignored: "x.y/readme" gives "".
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		if (dot == -1)
			return "";
		return name.substring(withDot ? dot : dot + 1).toLowerCase();
	}

	// the back camera has a flash
	public static boolean hasFlash()
	{
		int index = CameraProxy.getCameraIndex(0);
		// The camera is opened only to ask for its flash modes, and the finally block releases it
		// even if the query throws.
		Camera camera = index == -1 ? null : CameraProxy.open(index, "Utils", "hasFlash");
		if (camera == null)
			return false;
		try
		{
			List<String> modes = CameraProxy.getSupportedValues(CameraFeature.Flash, camera, false);
			// Only a listed "torch" mode counts as a flash.
			return modes != null && modes.contains("torch");
		}
		finally
		{
			camera.release();
		}
	}

	// an app handles the scheme ("sms", "mailto"...)
	public static boolean hasHandler(PackageManager pm, String scheme)
	{
		// Asks for SENDTO activities on a bare "scheme:" URI; any match at all counts.
		return !pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":")), 0).isEmpty();
	}

	public static boolean isTelevision()
	{
		// The mask keeps only the UI type bits, so night mode and other flags do not affect the
		// test.
		return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
			== Configuration.UI_MODE_TYPE_TELEVISION;
	}

	// trimmed, without doubled separators; trimSlash drops a trailing one
	public static String normalisePath(String path, boolean trimSlash)
	{
		// Runs of slashes collapse: "a//b/" with trimSlash gives "a/b", and a lone "/" is kept.
		String p = path.trim().replaceAll("/{2,}", "/");
		if (trimSlash && p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p;
	}

	// a muted stream is unmuted before its volume is set
	public static void prepareStream(Context context, int stream)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// isStreamMute exists from API 23; on older devices the stream is left as it is.
		if (am != null && Build.VERSION.SDK_INT >= 23 && am.isStreamMute(stream))
			am.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
	}

	// a column of the first row the content uri gives, or null
	public static String queryColumn(ContentResolver cr, Uri uri, String column)
	{
		// Try-with-resources closes the cursor on every path. A null cursor or an empty result
		// gives null, and query failures are logged and also give null.
		try (Cursor c = cr.query(uri, new String[] {column}, null, null, null))
		{
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
		catch (RuntimeException e)
		{
			Logger.warn("Utils", "queryColumn: " + e);
			return null;
		}
	}

	// an existing file by absolute path or relative to the storage folder, or null
	public static String resolvePath(String path)
	{
		// A leading separator marks an absolute path; anything else is looked up under the storage
		// folder.
		File file = path.startsWith(File.separator) ? new File(path) : new File(getStorageDir(), path);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	// a path as the user sees and gives it: relative to the storage folder when inside it
	public static String shortenPath(String path)
	{
		// The trailing separator keeps near matches whole: a path under "Ixletro2" is not
		// shortened.
		String dir = getStorageDir().getAbsolutePath() + File.separator;
		return path.startsWith(dir) ? path.substring(dir.length()) : path;
	}

	// no tips while the device runs tests or a monkey
	public static boolean shouldShowTips()
	{
		return !ActivityManager.isRunningInTestHarness() && !ActivityManager.isUserAMonkey();
	}

	public static void sortNames(List<String> names)
	{
		// Sorts in place, ignoring case, so "b" sorts before "C".
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
	}

	public static void closeQuietly(Closeable c)
	{
		// The stream must not be null; close errors are only logged.
		try {
			c.close();
		}
		catch (IOException e) {
			Logger.warn("Utils", "close: " + e);
		}
	}

	// a developer's build: the guide is shown from storage without its version file
	public static boolean isDevMode()
	{
		// Reads a JVM system property, not an app setting, so it is false unless the process sets
		// ixletro.dev to true.
		return Boolean.getBoolean("ixletro.dev");
	}

	// where the search keeps where it was
	public static SharedPreferences getSearchPrefs(Context context)
	{
		// A preferences file separate from the settings one, so clearing search state leaves the
		// settings untouched.
		return context.getSharedPreferences(PrefNames.LOCAL_PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isLandscape(Activity activity)
	{
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	// from Android 7 the system draws the notification shade itself: no custom pulldown position
	public static boolean noCustomPulldown()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	// from Android 5 the running app is found by its use, not its launch: labels say so
	public static boolean useAltLabels()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	// --- for the monitor

	// the parts joined as one SQL selection, each in brackets, "AND" between
	public static String andSelection(String[] parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
			sb.append(sb.length() > 0 ? " AND " : "").append('(').append(part).append(')');
		return sb.toString();
	}

	public static boolean[] copy(boolean[] flags)
	{
		// A new array of the same length, so the caller's later changes to either one do not show
		// in the other.
		return java.util.Arrays.copyOf(flags, flags.length);
	}

	/**
	 * The value of a bundle's key when it is of the class, else null: logged under tag when it is of
	 * another class, or missing while required.
	 */
	public static Object getBundleValue(String tag, android.os.Bundle b, String key, Class cls, boolean required)
	{
		Object value = b.get(key);
		// A missing key and a stored null are treated alike; required only decides whether that is
		// logged.
		if (value == null) {
			if (required)
				Logger.warn(tag, "missing " + key);
			return null;
		}
		// A value of the wrong class is always logged and treated as missing.
		if (!cls.isInstance(value)) {
			Logger.warn(tag, key + ": not a " + cls.getSimpleName());
			return null;
		}
		return value;
	}

	// a device setting by name from the global, secure or system table, -1 when none has it
	public static int getSettingInt(android.content.ContentResolver cr, String name)
	{
		// Tables are tried in the order global, secure, system, and the first one that has the
		// name wins.
		for (int table = 0; table < 3; table++)
			try {
				return table == 0 ? android.provider.Settings.Global.getInt(cr, name)
					: table == 1 ? android.provider.Settings.Secure.getInt(cr, name) : android.provider.Settings.System.getInt(cr, name);
			}
			catch (android.provider.Settings.SettingNotFoundException e) {
				// not in this table
			}
		return -1;
	}

	// the device setting an action changes (EventCodes), as it is now; -1 when it cannot be read
	public static int readSetting(android.content.ContentResolver cr, int actionCode)
	{
		String name = EventCodes.settingName(actionCode);
		// Action codes with no setting name give -1 without any lookup.
		return name == null ? -1 : getSettingInt(cr, name);
	}

	// the app holds the permission; a missing one is logged under tag
	public static boolean hasPermission(Context context, String permission, String tag)
	{
		// checkSelfPermission needs API 23.
		boolean granted = context.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
		if (!granted)
			Logger.warn(tag, "no permission " + permission);
		return granted;
	}

	public static boolean isLollipopOrLater()
	{
		return android.os.Build.VERSION.SDK_INT >= 21;
	}

	// the tether state lists name Wi-Fi tethering too (Android 8 on)
	public static boolean isModernTetherApi()
	{
		return android.os.Build.VERSION.SDK_INT >= 26;
	}

	// the foreground app is known from the accessibility service's window changes, not from the running tasks (Android 5 on)
	public static boolean isNewApi()
	{
		return android.os.Build.VERSION.SDK_INT >= 21;
	}

	// the platform lists only the app's own processes (Android 5.1 on)
	public static boolean isRestrictedPlatform()
	{
		return android.os.Build.VERSION.SDK_INT >= 22;
	}

	// apps are told apart by package only, which is all a restricted platform reports
	public static boolean isSimpleMode()
	{
		// Shares its version test with isRestrictedPlatform, so the two change together.
		return isRestrictedPlatform();
	}

	// window changes can be reported by the accessibility service
	public static boolean isWindowDetectionSupported()
	{
		return android.os.Build.VERSION.SDK_INT >= 14;
	}

	// the app can follow the foreground app (by the accessibility service's window changes)
	public static boolean supportsAppWatch()
	{
		// Shares its version test with isWindowDetectionSupported.
		return isWindowDetectionSupported();
	}

	// repeating alarms are inexact (Android 4.4 on): the monitor sets one alarm at a time
	public static boolean noRepeatingAlarms()
	{
		return android.os.Build.VERSION.SDK_INT >= 19;
	}

	// the app's receivers of the call state and notification broadcasts are switched by a flag, not as components (Android 8 on)
	public static boolean receiversHandledInProcess()
	{
		return android.os.Build.VERSION.SDK_INT >= 26;
	}

	// the current app stays known while the app monitor pauses (the accessibility service reports it)
	public static boolean keepsAppContext()
	{
		// Shares its version test with isNewApi.
		return isNewApi();
	}

	// a network is connected (type -1: of any type)
	public static boolean isNetworkAvailable(Context context, int type)
	{
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected gives false. Otherwise type is a
		// ConnectivityManager network type, or -1 for any type.
		return ni != null && ni.isConnected() && (type == -1 || ni.getType() == type);
	}

	// a service of the app with that class runs
	public static boolean isServiceRunning(Context context, String className)
	{
		android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null)
			for (android.app.ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE))
				if (info.service.getClassName().equals(className))
					return true;
		return false;
	}

	// the Wi-Fi access point is on
	public static boolean isWifiApEnabled(Context context)
	{
		// The Wi-Fi service is taken from the application context, not the caller's.
		android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm != null && TetherState.getState(wm) == 3;
	}

	public static String join(String[] items, String separator)
	{
		// A null array gives an empty text.
		return items == null ? "" : android.text.TextUtils.join(separator, items);
	}

	// a KeyEvent action for the log
	public static String keyActionName(int action)
	{
		// Any action other than down or up is named "multiple".
		return action == android.view.KeyEvent.ACTION_DOWN ? "down" : action == android.view.KeyEvent.ACTION_UP ? "up" : "multiple";
	}

	// the index of the first item the regex matches, -1 for none
	public static int matchIndex(String regex, java.util.List<String> items)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).matches(regex))
				return i;
		return -1;
	}

	/**
	 * The label of a mounted volume (its data string a file: URI): the first line of the file named
	 * titleFile at its root, or the volume's folder name.
	 */
	public static String mountLabel(String dataString, String titleFile)
	{
		String path = android.net.Uri.parse(dataString).getPath();
		File title = new File(path, titleFile);
		if (title.exists())
			try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(title))) {
				String line = in.readLine();
				if (line != null && line.trim().length() > 0)
					return line.trim();
			}
			catch (java.io.IOException e) {
				Logger.debug("Utils", "mountLabel: " + e);
			}
		return new File(path).getName();
	}

	// null when the text is not a whole number
	public static Integer parseInteger(String text)
	{
		try {
			return Integer.valueOf(text.trim());
		}
		catch (NumberFormatException | NullPointerException e) {
			return null;
		}
	}

	// stops the monitor, so the next start reads everything afresh
	public static void prepareMonitorRefresh(Context context)
	{
		// Only stops the service; starting it again is left to the caller.
		context.stopService(new android.content.Intent(context, MonitorService.class));
	}

	// keeps the run log to its newer half once it has grown past its limit (or always, force)
	public static void rewriteRecords(Context context, boolean force)
	{
		File log = new File(context.getFilesDir(), RunLog.FILE);
		// Runs only when the log exists, and then when forced or at 50 KB or more.
		if (!log.exists() || !force && log.length() < 50 * 1024)
			return;
		try {
			java.util.List<String> lines = java.nio.file.Files.readAllLines(log.toPath());
			java.nio.file.Files.write(log.toPath(), lines.subList(lines.size() / 2, lines.size()));
		}
		catch (java.io.IOException e) {
			Logger.warn("Utils", "rewriteRecords: " + e);
		}
	}

	// the screens the monitor switches on when a profile needs them (dock, search, headset long press)
	public static void setComponentsEnabled(Context context, boolean on)
	{
		// DONT_KILL_APP keeps the app running while its components are switched.
		for (Class<?> cls : new Class<?>[] { DockActivityDesk.class, DockActivityCar.class, LongPressSearch.class, WebSearchHandler.class })
			context.getPackageManager().setComponentEnabledSetting(new android.content.ComponentName(context, cls),
				on ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				android.content.pm.PackageManager.DONT_KILL_APP);
	}

	/**
	 * The one media session the app holds; setListening replaces it.
	 */
	private static android.media.session.MediaSession mediaSession = null;

	/**
	 * Takes the media buttons (monitor 8) while listen: each press goes to the monitor as a
	 * media button broadcast. exclusive keeps them from the media apps even while one plays.
	 */
	public static void setListening(final Context context, boolean listen, boolean exclusive)
	{
		// The old session is released before anything else, so turning listening off needs no
		// second step.
		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}
		if (!listen)
			return;
		mediaSession = new android.media.session.MediaSession(context, "M");
		mediaSession.setCallback(new android.media.session.MediaSession.Callback()
		{
			@Override
			public boolean onMediaButtonEvent(android.content.Intent intent)
			{
				MonitorService.forwardBroadcast(context, intent, -1);
				// Returning true marks the press as handled, so the session's default handling
				// does not run.
				return true;
			}
		});
		mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder()
			.setState(exclusive ? android.media.session.PlaybackState.STATE_PLAYING : android.media.session.PlaybackState.STATE_PAUSED, 0, 1f)
			.build());
		// The session receives media buttons only once it is active.
		mediaSession.setActive(true);
	}

	// the Wi-Fi band of a frequency in MHz: 1 2.4 GHz, 2 5 GHz, 3 6 GHz
	public static int toBand(float mhz)
	{
		// 2412 MHz gives 1, 5180 gives 2 and 5955 gives 3.
		return mhz < 3000 ? 1 : mhz < 5925 ? 2 : 3;
	}

	// an IPv4 address as Wi-Fi reports it (low byte first) in dotted form
	public static String formatIp(int ip)
	{
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
	}

	// the monitor's settings with their defaults, for those not set yet
	public static java.util.Map<String, Object> getDefaults(Context context)
	{
		// A new map on each call, so callers may change it. Values are boxed as Long, Float or
		// Boolean by key.
		java.util.Map<String, Object> d = new java.util.HashMap<>();
		d.put("lperiod", 1500L);
		d.put("guped", 120L);
		d.put("luped", 30L);
		d.put("gupt", 90L);
		d.put("wfpiod", 120L);
		d.put("wip", 10L);
		d.put("btpiod", 120L);
		d.put("bttp", 15L);
		d.put("lfdd", 600L);
		d.put("sows", 60L);
		d.put("acMSr", 300L);
		d.put("acrmd", 1200L);
		d.put("accMR", 3.5f);
		d.put("accMax", 14f);
		d.put("mFn", true);
		d.put("enabled", true);
		return d;
	}

	// the app has a file of that name among its own files
	public static boolean hasFile(Context context, String name)
	{
		// Looks only in the app's private files folder.
		return context.getFileStreamPath(name).exists();
	}

	// the app may read app usage (the foreground app on Android 5 on)
	public static boolean hasUsageStats()
	{
		return android.os.Build.VERSION.SDK_INT >= 21;
	}

	// the device started less than two minutes ago: some of its services are not up yet, so the monitor checks again a little later
	public static boolean needsDelayedStart()
	{
		// elapsedRealtime counts from boot, including deep sleep.
		return android.os.SystemClock.elapsedRealtime() < 120000;
	}

	// --- for the file import (IntentHandler) and the widget set-up (TaskerAppWidgetConfigure)

	// a copy of the file in the folder, under its own name; null when it could not be written
	public static File copyToDir(File file, File dir)
	{
		// A file of the same name already in the folder is overwritten.
		File to = new File(dir, file.getName());
		try (java.io.InputStream in = new java.io.FileInputStream(file); java.io.OutputStream out = new java.io.FileOutputStream(to))
		{
			byte[] buffer = new byte[8192];
			int n;
			// Copies 8 KB at a time until the end of the input; both streams are closed on every
			// path.
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return to;
		}
		catch (java.io.IOException e)
		{
			Logger.error("Utils", "copy " + file + " to " + dir + ": " + e);
			return null;
		}
	}

	// the app can keep its data: its private files folder is there
	public static boolean canStoreData(Context context)
	{
		File dir = context.getFilesDir();
		// A null or missing files folder counts as no storage.
		return dir != null && dir.isDirectory();
	}
}
