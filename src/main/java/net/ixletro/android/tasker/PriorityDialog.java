/*
 * Wraps a NumberPicker in an OK/Cancel dialog. setRange sets the title, the range, the starting
 * number and the listener, and show builds the dialog. OK reads the picker at click time and
 * passes the number on. setRange must come before show, since OK calls the listener that setRange
 * stores.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * A dialog picking a number in a range (a priority, a depth, a grid size); OK gives it to the
 * listener.
 */
public class PriorityDialog
{
	// gets the number picked
	public interface Listener
	{
		void onValueSet(int value);
	}

	private final Context context;
	private final NumberPicker picker;
	/**
	 * 0 until setRange; show looks the title up from it.
	 */
	private int titleId = 0;
	private Listener listener = null;

	public PriorityDialog(Context context)
	{
		this.context = context;
		picker = new NumberPicker(context);
	}

	// title (a string id), the number shown first and the range
	public PriorityDialog setRange(int titleId, int current, int min, int max, Listener listener)
	{
		this.titleId = titleId;
		this.listener = listener;
		picker.setMinValue(min);
		// A max below min is raised to min, and the starting number is clamped into the range: min
		// 1, max 5 and current 9 show 5.
		picker.setMaxValue(Math.max(min, max));
		picker.setValue(Math.max(min, Math.min(max, current)));
		return this;
	}

	public AlertDialog show()
	{
		return new AlertDialog.Builder(context)
			.setTitle(StringResources.getString(context, titleId))
			.setView(picker)
			.setPositiveButton(R.string.button_label_ok, new OkListener(this))
			.setNegativeButton(R.string.button_label_cancel, null)
			.show();
	}

	/**
	 * OK: the picked number goes to the listener.
	 */
	static class OkListener implements DialogInterface.OnClickListener
	{
		private final PriorityDialog dialog;

		OkListener(PriorityDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onClick(DialogInterface d, int which)
		{
			// Reads the picker at click time, so the number the user scrolled to is the one passed
			// on.
			dialog.listener.onValueSet(dialog.picker.getValue());
		}
	}
}
