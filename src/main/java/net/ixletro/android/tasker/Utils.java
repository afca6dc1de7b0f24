package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.List;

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

	// --- used by the action editor (group E)

	// "a/b.WAV" -> "wav" (".wav" withDot); "" without one
	public static String getExtension(String path, boolean withDot)
	{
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
		Camera camera = index == -1 ? null : CameraProxy.open(index, "Utils", "hasFlash");
		if (camera == null)
			return false;
		try
		{
			List<String> modes = CameraProxy.getSupportedValues(CameraFeature.Flash, camera, false);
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
		return !pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":")), 0).isEmpty();
	}

	public static boolean isTelevision()
	{
		return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
			== Configuration.UI_MODE_TYPE_TELEVISION;
	}

	// trimmed, without doubled separators; trimSlash drops a trailing one
	public static String normalisePath(String path, boolean trimSlash)
	{
		String p = path.trim().replaceAll("/{2,}", "/");
		if (trimSlash && p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p;
	}

	// a muted stream is unmuted before its volume is set
	public static void prepareStream(Context context, int stream)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am != null && Build.VERSION.SDK_INT >= 23 && am.isStreamMute(stream))
			am.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
	}

	// a column of the first row the content uri gives, or null
	public static String queryColumn(ContentResolver cr, Uri uri, String column)
	{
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
		File file = path.startsWith(File.separator) ? new File(path) : new File(getStorageDir(), path);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	// a path inside the storage folder relative to it
	public static String shortenPath(String path)
	{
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
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
	}
}
