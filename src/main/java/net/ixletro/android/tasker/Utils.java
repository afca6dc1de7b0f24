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

	// --- for the argument rows (HasArgsEdit) and the task editor (MacroEdit)

	// removes the child of the given id from the group
	public static void removeChildById(android.view.ViewGroup group, int id)
	{
		android.view.View child = group.findViewById(id);
		if (child != null)
			((android.view.ViewGroup) child.getParent()).removeView(child);
	}

	// adds the text at the end, after the separator
	public static void appendText(android.widget.EditText edit, String text, String separator)
	{
		edit.append(separator + text);
	}

	// a path on the primary external storage as the user sees it: relative to the storage's root
	public static String toDisplayPath(String path)
	{
		File root = android.os.Environment.getExternalStorageDirectory();
		String prefix = root == null ? null : root.getPath() + File.separator;
		return prefix != null && path.startsWith(prefix) ? path.substring(prefix.length()) : path;
	}

	public static android.util.DisplayMetrics deviceMetrics(Context context)
	{
		return context.getResources().getDisplayMetrics();
	}

	// a run icon: the play image, labelled with string labelId, usable or not
	public static void setImageIcon(android.app.Activity activity, android.widget.ImageView view, int labelId, boolean enabled)
	{
		view.setImageResource(R.drawable.hd_ab_av_play);
		view.setContentDescription(StringResources.getString(activity, labelId));
		view.setEnabled(enabled);
	}
}
