package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;

public class Utils
{
	public static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PrefNames.SETTINGS, Context.MODE_PRIVATE);
	}

	// the app's folder on the device's shared storage
	public static File getStorageDir()
	{
		return new File(Environment.getExternalStorageDirectory(), "Ixletro");
	}

	public static int getTextWidth(String s, Paint paint)
	{
		return (int) Math.ceil(paint.measureText(s));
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
		return java.util.Arrays.copyOf(flags, flags.length);
	}

	/**
	 * The value of a bundle's key when it is of the class, else null: logged under tag when it is of
	 * another class, or missing while required.
	 */
	public static Object getBundleValue(String tag, android.os.Bundle b, String key, Class cls, boolean required)
	{
		Object value = b.get(key);
		if (value == null) {
			if (required)
				Logger.warn(tag, "missing " + key);
			return null;
		}
		if (!cls.isInstance(value)) {
			Logger.warn(tag, key + ": not a " + cls.getSimpleName());
			return null;
		}
		return value;
	}

	// a device setting by name from the global, secure or system table, -1 when none has it
	public static int getSettingInt(android.content.ContentResolver cr, String name)
	{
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
		return name == null ? -1 : getSettingInt(cr, name);
	}

	// the app holds the permission; a missing one is logged under tag
	public static boolean hasPermission(Context context, String permission, String tag)
	{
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
		return isNewApi();
	}

	// a network is connected (type -1: of any type)
	public static boolean isNetworkAvailable(Context context, int type)
	{
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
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
		android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm != null && TetherState.getState(wm) == 3;
	}

	public static String join(String[] items, String separator)
	{
		return items == null ? "" : android.text.TextUtils.join(separator, items);
	}

	// a KeyEvent action for the log
	public static String keyActionName(int action)
	{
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
		context.stopService(new android.content.Intent(context, MonitorService.class));
	}

	// keeps the run log to its newer half once it has grown past its limit (or always, force)
	public static void rewriteRecords(Context context, boolean force)
	{
		File log = new File(context.getFilesDir(), RunLog.FILE);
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
		for (Class<?> cls : new Class<?>[] { DockActivityDesk.class, DockActivityCar.class, LongPressSearch.class, WebSearchHandler.class })
			context.getPackageManager().setComponentEnabledSetting(new android.content.ComponentName(context, cls),
				on ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				android.content.pm.PackageManager.DONT_KILL_APP);
	}

	private static android.media.session.MediaSession mediaSession = null;

	/**
	 * Takes the media buttons (monitor 8) while listen: each press goes to the monitor as a
	 * media button broadcast. exclusive keeps them from the media apps even while one plays.
	 */
	public static void setListening(final Context context, boolean listen, boolean exclusive)
	{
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
				return true;
			}
		});
		mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder()
			.setState(exclusive ? android.media.session.PlaybackState.STATE_PLAYING : android.media.session.PlaybackState.STATE_PAUSED, 0, 1f)
			.build());
		mediaSession.setActive(true);
	}

	// the Wi-Fi band of a frequency in MHz: 1 2.4 GHz, 2 5 GHz, 3 6 GHz
	public static int toBand(float mhz)
	{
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
		return android.os.SystemClock.elapsedRealtime() < 120000;
	}
}
