/*
 * Appends timestamped lines to a file in the app's private files directory. log formats monitor
 * events and record formats profile events, and both go through the synchronized write, which
 * checks the setting before every line.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The run log: one line per start and stop of the monitor and per profile that goes active or
 * inactive or fires, in the app's file FILE, while the setting "runLog" is on (default on). The
 * file is started afresh when it passes MAX_BYTES.
 */
public class RunLog
{
	public static final String FILE = "runlog.txt";
	private static final long MAX_BYTES = 100 * 1024;

	public static void log(Context context, SharedPreferences prefs, RunLogType type)
	{
		write(context, prefs, "Monitor " + type);
	}

	public static void record(Context context, SharedPreferences prefs, RunKind kind, Profile profile)
	{
		// A profile with no name leaves a trailing space after its id.
		write(context, prefs, "Profile " + kind + " " + profile.getId() + " " + (profile.hasName() ? profile.getName() : ""));
	}

	private static synchronized void write(Context context, SharedPreferences prefs, String line)
	{
		// The setting is read on each call, so switching it off stops the very next line.
		if (!prefs.getBoolean("runLog", true))
			return;
		File file = new File(context.getFilesDir(), FILE);
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		// Append mode is used only while the file is under MAX_BYTES. At 102400 bytes or more the
		// writer truncates it, so the new line becomes the file's first. A missing file has length
		// 0 and is created.
		try (FileWriter out = new FileWriter(file, file.length() < MAX_BYTES)) {
			out.write(stamp + " " + line + "\n");
		}
		catch (IOException e) {
			Logger.warn("RunLog", "write: " + e);
		}
	}
}
