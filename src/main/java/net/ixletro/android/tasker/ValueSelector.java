/*
 * Builds an AlertDialog around a NumberPicker set to a range and a starting value, and returns it
 * without showing it, so the caller shows it. Only the OK button reads the picker and passes its
 * value to the listener. Cancel just dismisses the dialog.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * A dialog to pick a whole number between a minimum and a maximum; OK hands it to the listener.
 */
public class ValueSelector
{
	public interface Listener
	{
		void onValueSelected(int value);
	}

	private final Context context;

	public ValueSelector(Context context)
	{
		this.context = context;
	}

	/**
	 * min and max are set before def so that the starting value lands in the picker's new range.
	 * The picker is final because the OK handler reads it later.
	 */
	public Dialog createDialog(int titleRes, int def, int min, int max, final Listener listener)
	{
		final NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(def);

		return new AlertDialog.Builder(context)
			.setTitle(titleRes)
			.setView(picker)
			.setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					listener.onValueSelected(picker.getValue());
				}
			})
			.setNegativeButton(R.string.button_label_cancel, null)
			.create();
	}
}
