package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.TypedArray;

public class ColorSource
{
	// colours taken from the current theme

	public static int getTextColor(Context context)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int colour = a.getColor(0, 0xff000000);
		a.recycle();
		return colour;
	}
}
