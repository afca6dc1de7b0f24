/*
 * Shows counted tips through shared preferences and hints as toasts. It gates features on a
 * licence check that always reports locked, so needsPrompt is always true and the exit button is
 * never hidden. createPrompt builds the locked notice for callers to show.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

// tips and hints shown to the user, and the licence state (nothing unlocks it here)
public class AppUtil
{
	// prefix of the pref counting how often a tip was shown
	private static final String TIP_COUNT_PREFIX = "tipc";

	// a tip (kind 1) or note (kind 0) dialog with a hidden text, shown until it has been shown `times` times;
	// true when it is shown now
	public static boolean showTip(Activity activity, int kind, int textId, int times)
	{
		SharedPreferences prefs = Utils.getPrefs(activity);
		// One counter per text id, so each tip counts on its own.
		String key = TIP_COUNT_PREFIX + textId;
		int shown = prefs.getInt(key, 0);
		if (shown >= times)
			return false;
		// The count rises before the dialog shows. With times 3 the tip shows on the first three
		// calls, which see counts 0, 1 and 2, and the fourth call returns false.
		prefs.edit().putInt(key, shown + 1).commit();
		new AlertDialog.Builder(activity)
			.setTitle(kind == 1 ? R.string.tip : R.string.note)
			.setMessage(StringResources.getString(activity, textId))
			.setPositiveButton(R.string.button_label_ok, null)
			.show();
		return true;
	}

	// a short hint with a hidden text
	public static void showHint(Activity activity, int textId)
	{
		Toast.makeText(activity, StringResources.getString(activity, textId), Toast.LENGTH_LONG).show();
	}

	// no licence can be entered here: always locked
	public static boolean isUnlocked(Context context)
	{
		return false;
	}

	// while locked, the user is told so before going on
	public static boolean needsPrompt(Activity activity)
	{
		return !isUnlocked(activity);
	}

	public static AlertDialogBuilder createPrompt(Activity activity, DialogInterface.OnClickListener listener)
	{
		return AlertDialogBuilder.create(activity, listener, R.string.locked_title,
			StringResources.getString(activity, R.string.locked_text),
			R.string.button_label_ok, R.string.button_label_cancel, -1, 0);
	}

	// only the unlocked version may replace the notification's exit button
	public static boolean isExitHidden(Context context)
	{
		return isUnlocked(context);
	}
}
