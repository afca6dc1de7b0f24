package net.ixletro.android.tasker;

import android.graphics.Color;

// colours written as text: #RRGGBB or #AARRGGBB
public class ColorUtil
{
	public static int parse(String s)
	{
		return Color.parseColor(s);
	}

	public static boolean isValid(String s)
	{
		try
		{
			parse(s);
			return true;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	public static String toString(int colour)
	{
		return String.format("#%08X", colour);
	}
}
