package net.ixletro.android.tasker;

import android.graphics.Paint;

public class Utils
{
	public static int getTextWidth(String s, Paint paint)
	{
		return (int) Math.ceil(paint.measureText(s));
	}
}
