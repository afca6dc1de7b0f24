/*
 * Shows hour, minute and second pickers seeded from the timer's remaining time. On OK it writes
 * the chosen time back to the timer as both its duration and its time left, then notifies the
 * Handler. The constructor only builds the pickers, show puts them into a dialog, and set applies
 * a time, which can also be called directly.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A dialog to set a countdown timer: hours, minutes and (when asked for) seconds. OK sets the
 * timer to the time (as the time left and the time a reset goes back to) and sends message 0 to
 * the listener.
 */
public class TimerSetDialog
{
	private final Activity activity;
	private final Handler listener;
	private final String title;
	private final WidgetType timer;
	private final NumberPicker hours, minutes, seconds;

	private TimerSetDialog(Activity activity, Handler listener, String title, WidgetType timer, boolean withSeconds)
	{
		this.activity = activity;
		this.listener = listener;
		// A null title falls back to the R.string.timer_set text.
		this.title = title == null ? activity.getString(R.string.timer_set) : title;
		this.timer = timer;
		int left = timer.getRemaining();
		// The remaining time is split as seconds: 3725 gives 1 h, 2 min and 5 s, and hours wrap at
		// a day, so 90000 gives 1 h.
		hours = picker(23, left / 3600 % 24);
		minutes = picker(59, left / 60 % 60);
		// Without seconds the picker starts at 0 and is disabled, so OK passes 0 seconds.
		seconds = picker(59, withSeconds ? left % 60 : 0);
		seconds.setEnabled(withSeconds);
	}

	// title null: the default one
	public static TimerSetDialog create(Activity activity, Handler listener, String title, WidgetType timer, boolean withSeconds)
	{
		return new TimerSetDialog(activity, listener, title, timer, withSeconds);
	}

	private NumberPicker picker(int max, int value)
	{
		NumberPicker p = new NumberPicker(activity);
		p.setMinValue(0);
		p.setMaxValue(max);
		p.setValue(value);
		return p;
	}

	/**
	 * The dialog is hosted by the activity passed here. Cancel has no listener, so it leaves the
	 * timer as it was.
	 */
	public AlertDialog show(Activity activity)
	{
		LinearLayout row = new LinearLayout(activity);
		row.addView(hours);
		row.addView(minutes);
		row.addView(seconds);
		return new AlertDialog.Builder(activity)
			.setTitle(title)
			.setView(row)
			.setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					set(hours.getValue(), minutes.getValue(), seconds.getValue());
				}
			})
			.setNegativeButton(R.string.button_label_cancel, null)
			.show();
	}

	void set(int h, int m, int s)
	{
		// Duration and remaining are both set before the message goes out, so the listener reads
		// the new time in both.
		timer.setDuration(0, h, m, s);
		timer.setRemaining(0, h, m, s);
		listener.sendEmptyMessage(0);
	}
}
