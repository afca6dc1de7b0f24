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

	// messages to the user; each returns false, the "not ok" result of the check that shows it

	public static boolean showMessage(Context context, int id, Object... args)
	{
		return flash(context, StringResources.getString(context, id, args));
	}

	public static boolean showMessageText(Context context, String text, Object... args)
	{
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
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		return false;
	}

	private static String withArgs(String text, Object[] args)
	{
		StringBuilder s = new StringBuilder(text);
		for (Object arg : args)
			s.append(' ').append(arg);
		return s.toString();
	}

	// String.format where the text has a format, else the args follow it (hidden-id placeholders)
	public static String format(String fmt, Object... args)
	{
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
		if (view instanceof EditText)
			moveCursorToEnd((EditText) view);
	}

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
		view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public static void setListHeight(View view, int px)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = px;
		view.setLayoutParams(lp);
	}

	public static int dpToPx(int dp)
	{
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static ArrayAdapter<String> makeArrayAdapter(Context context, int arrayId)
	{
		return makeStringAdapter(context, StringResources.getStringArray(context, arrayId));
	}

	public static ArrayAdapter<String> makeStringAdapter(Context context, String[] items)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	public static boolean isEmpty(Collection<?> c)
	{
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
			return Integer.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static int indexOf(String s, String[] items)
	{
		if (items != null)
			for (int i = 0; i < items.length; i++)
				if (items[i].equals(s))
					return i;
		return -1;
	}

	public static int indexOf(int n, int[] items)
	{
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
		return dir.isDirectory() || dir.mkdirs();
	}

	public static long downloadFile(Context context, String title, Uri from, File to, String mimeType, String description)
	{
		DownloadManager.Request request = new DownloadManager.Request(from)
			.setTitle(title)
			.setMimeType(mimeType)
			.setDestinationUri(Uri.fromFile(to));
		if (description != null)
			request.setDescription(description);
		return ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	// --- for the file import (IntentHandler) and the widget set-up (TaskerAppWidgetConfigure)

	// a copy of the file in the folder, under its own name; null when it could not be written
	public static File copyToDir(File file, File dir)
	{
		File to = new File(dir, file.getName());
		try (java.io.InputStream in = new java.io.FileInputStream(file); java.io.OutputStream out = new java.io.FileOutputStream(to))
		{
			byte[] buffer = new byte[8192];
			int n;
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
		return dir != null && dir.isDirectory();
	}
}
