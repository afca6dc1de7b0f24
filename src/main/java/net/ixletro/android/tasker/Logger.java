/*
 * Thin wrappers over android.util.Log: each method writes at one Log level under the caller's tag.
 * The helpers expand intents and bundles into one log line per extra.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

// the app's log, tagged by the calling part
public class Logger
{
	public static void debug(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void log(String tag, String msg)
	{
		// log and info both write at info level.
		Log.i(tag, msg);
	}

	public static void info(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable e)
	{
		Log.d(tag, msg, e);
	}

	public static void log(String tag, String msg, Throwable e)
	{
		Log.i(tag, msg, e);
	}

	public static void info(String tag, String msg, Throwable e)
	{
		Log.i(tag, msg, e);
	}

	public static void warn(String tag, String msg, Throwable e)
	{
		Log.w(tag, msg, e);
	}

	public static void error(String tag, String msg, Throwable e)
	{
		Log.e(tag, msg, e);
	}

	// an intent's action, data and extras
	public static void logIntent(String tag, Intent intent)
	{
		// String.valueOf gives the intent's own summary. The extras then follow one per line,
		// indented by two spaces.
		Log.i(tag, String.valueOf(intent));
		Bundle extras = intent.getExtras();
		if (extras != null)
			for (String key : extras.keySet())
				Log.i(tag, "  " + key + ": " + extras.get(key));
	}

	// a message that marks a step worth finding in a long log (flagged: starts with "*** ")
	public static void debug(String tag, String msg, boolean flagged)
	{
		Log.d(tag, flagged ? "*** " + msg : msg);
	}

	public static void logFlagged(String tag, String msg, boolean flagged)
	{
		Log.i(tag, flagged ? "*** " + msg : msg);
	}

	public static void logException(String tag, String msg, Throwable e)
	{
		// The exception's text is added to the message as well as its stack trace, so it shows on
		// the message line itself.
		Log.w(tag, msg + ": " + e, e);
	}

	public static void errorException(String tag, String msg, Throwable e)
	{
		Log.e(tag, msg + ": " + e, e);
	}

	// each key of the bundle with its value
	public static void logBundle(String tag, Bundle b)
	{
		// A null bundle is logged rather than skipped, so its absence shows in the log.
		if (b == null)
			Log.i(tag, "null bundle");
		else
			for (String key : b.keySet())
				Log.i(tag, key + " = " + b.get(key));
	}

	// whether debug messages are written (a full intent dump is worth building only then)
	public static boolean isEnabled()
	{
		// Checks the tag "M" at debug level, so the answer follows that tag's setting, not the tag
		// a caller passes.
		return Log.isLoggable("M", Log.DEBUG);
	}
}
