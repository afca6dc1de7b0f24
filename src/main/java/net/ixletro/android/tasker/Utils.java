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

	// a scene's size as the scene editor shows it: "720x1280"
	public static String formatSize(int width, int height)
	{
		return width + "x" + height;
	}

	// a zoom factor as the scene editor shows it: "x1.60"
	public static String formatScale(double scale)
	{
		return String.format(java.util.Locale.US, "x%.2f", scale);
	}

	// the help (helpId) and user guide index (indexId) items of an editor's menu
	public static void setMenuIcons(android.app.Activity activity, android.view.Menu menu, int helpId, int indexId)
	{
		menu.add(0, helpId, 0, R.string.help);
		menu.add(0, indexId, 0, R.string.userguide);
	}

	// a button's help: its text (a string id) as its description, and with tip as its tooltip
	public static void setHelp(android.app.Activity activity, android.view.View view, int strId, boolean tip)
	{
		String text = StringResources.getString(activity, strId);
		view.setContentDescription(text);
		if (tip && android.os.Build.VERSION.SDK_INT >= 26)
			view.setTooltipText(text);
	}

	// shows (show) or hides the soft keyboard of the text field
	public static void setKeyboardShown(android.app.Activity activity, android.widget.EditText edit, boolean show, int flags, long delay)
	{
		android.view.inputmethod.InputMethodManager imm =
			(android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show)
			imm.showSoftInput(edit, 0);
		else
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
}
