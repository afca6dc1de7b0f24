/*
 * Small wrappers over platform calls: a service lookup that logs a miss, input types, a help
 * dialog whose texts go through StringResources, and the user id derived from the process uid.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Process;
import android.widget.EditText;

// the platform's services; help dialogs; input types of edit fields
public class SystemServices
{
	// uids of one user on the device span this range
	private static final int PER_USER_RANGE = 100000;

	// the service, or null (logged under the caller's tag and place)
	public static Object get(Context context, String name, String tag, String where)
	{
		Object service = context.getSystemService(name);
		if (service == null)
			Logger.warn(tag, where + ": no service " + name);
		return service;
	}

	public static void setInputType(EditText edit, int inputType)
	{
		edit.setInputType(inputType);
	}

	// a dialog with a hidden title and help text
	public static void showHelp(Activity activity, int titleId, int textId)
	{
		// Texts go through StringResources, so hidden ids show as #id placeholders; the OK
		// button's null listener still dismisses the dialog.
		new AlertDialog.Builder(activity)
			.setTitle(StringResources.getString(activity, titleId))
			.setMessage(StringResources.getString(activity, textId))
			.setPositiveButton(R.string.button_label_ok, null)
			.show();
	}

	// the id of the user the app runs as
	public static int getUserId(Context context)
	{
		// Each user's uids occupy a block of 100000, so uid 1010123 gives user 10, and an app uid
		// in the primary user, such as 10123, gives 0.
		return Process.myUid() / PER_USER_RANGE;
	}

	public static boolean isPrimaryUser(Context context)
	{
		return getUserId(context) == 0;
	}
}
