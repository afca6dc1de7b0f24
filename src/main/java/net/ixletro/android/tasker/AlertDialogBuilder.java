/*
 * Builds alert dialogs whose title and button labels come from StringResources by id, with one
 * listener shared by every button. create only prepares a dialog, which show puts up later, so the
 * builder can be kept and shown when needed. The two showConfirm methods build and show an
 * OK/Cancel dialog at once.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

// a yes/no dialog: title, message and button labels; the listener gets the button pressed
public class AlertDialogBuilder
{
	private final AlertDialog.Builder builder;

	private AlertDialogBuilder(AlertDialog.Builder builder)
	{
		this.builder = builder;
	}

	// a label id of -1 leaves that button out; flags: 1 = not cancellable
	public static AlertDialogBuilder create(Activity activity, DialogInterface.OnClickListener listener, int titleId,
		String message, int okLabelId, int noLabelId, int neutralLabelId, int flags)
	{
		// Only bit 1 of flags is read. With flags 1, back presses and outside taps can't dismiss
		// the dialog; any even value leaves it cancellable.
		AlertDialog.Builder b = new AlertDialog.Builder(activity)
			.setTitle(StringResources.getString(activity, titleId))
			.setMessage(message)
			.setCancelable((flags & 1) == 0);
		// All buttons share the listener, which tells them apart by its which argument.
		if (okLabelId != -1)
			b.setPositiveButton(StringResources.getString(activity, okLabelId), listener);
		if (noLabelId != -1)
			b.setNegativeButton(StringResources.getString(activity, noLabelId), listener);
		if (neutralLabelId != -1)
			b.setNeutralButton(StringResources.getString(activity, neutralLabelId), listener);
		return new AlertDialogBuilder(b);
	}

	// asks the user to confirm a hidden text, OK or Cancel
	public static AlertDialog showConfirm(Activity activity, DialogInterface.OnClickListener listener, int textId)
	{
		return new AlertDialog.Builder(activity)
			.setMessage(StringResources.getString(activity, textId))
			.setPositiveButton(R.string.button_label_ok, listener)
			.setNegativeButton(R.string.button_label_cancel, listener)
			.show();
	}

	// the same with a text of its own, under a hidden title (-1: none)
	public static AlertDialog showConfirm(Activity activity, DialogInterface.OnClickListener listener, int titleId, String text)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(activity).setMessage(text)
			.setPositiveButton(R.string.button_label_ok, listener)
			.setNegativeButton(R.string.button_label_cancel, listener);
		if (titleId != -1)
			b.setTitle(StringResources.getString(activity, titleId));
		return b.show();
	}

	public AlertDialog show(Activity activity)
	{
		// Returns null rather than showing over an activity that is finishing, so callers must
		// allow for null.
		return activity.isFinishing() ? null : builder.show();
	}
}
