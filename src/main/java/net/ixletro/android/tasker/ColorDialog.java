package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

// picks a colour with alpha, red, green and blue sliders; OK sends it to the handler as a Message
// (what = the colour, obj = its text #AARRGGBB)
public class ColorDialog
{
	private final Handler handler;
	private int colour;

	private ColorDialog(Handler handler, int colour)
	{
		this.handler = handler;
		this.colour = colour;
	}

	public static ColorDialog create(Activity activity, Handler handler, int colour)
	{
		return new ColorDialog(handler, colour);
	}

	public AlertDialog show(Activity activity)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = Utils.dpToPx(16);
		layout.setPadding(pad, pad, pad, pad);

		final TextView preview = new TextView(activity);
		preview.setHeight(Utils.dpToPx(48));
		preview.setGravity(android.view.Gravity.CENTER);
		layout.addView(preview);

		final SeekBar[] bars = new SeekBar[4];
		// Bar i sits at bit shift shifts[i], so bars at 255, 255, 0, 0 give 0xFFFF0000, opaque
		// red.
		final int[] shifts = { 24, 16, 8, 0 };
		SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				int c = 0;
				for (int i = 0; i < bars.length; i++)
					c |= bars[i].getProgress() << shifts[i];
				colour = c;
				showColour(preview);
			}

			public void onStartTrackingTouch(SeekBar bar) {}

			public void onStopTrackingTouch(SeekBar bar) {}
		};
		for (int i = 0; i < bars.length; i++)
		{
			bars[i] = new SeekBar(activity);
			bars[i].setMax(255);
			// Progress is set before the listener is attached, because the listener reads all four
			// bars and the later ones do not exist yet.
			bars[i].setProgress((colour >>> shifts[i]) & 0xFF);
			bars[i].setOnSeekBarChangeListener(change);
			layout.addView(bars[i]);
		}
		showColour(preview);

		return new AlertDialog.Builder(activity)
			.setView(layout)
			.setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					Message.obtain(handler, colour, ColorUtil.toString(colour)).sendToTarget();
				}
			})
			.setNegativeButton(R.string.button_label_cancel, null)
			.show();
	}

	private void showColour(TextView preview)
	{
		preview.setBackgroundColor(colour);
		preview.setText(ColorUtil.toString(colour));
		// Black text only on a mostly opaque colour whose channels sum above 384, e.g. #FFFFFF00
		// sums to 510; otherwise the text is white.
		preview.setTextColor(Color.alpha(colour) > 0x80 && Color.red(colour) + Color.green(colour) + Color.blue(colour) > 384 ?
			Color.BLACK : Color.WHITE);
	}
}
