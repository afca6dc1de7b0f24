/*
 * Resolves colours and drawables through Resources, passing the theme on.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

// colour and drawable resources, in a theme or none (null)
public class ThemeColors
{
	public static int getColour(Resources res, int colourId, Resources.Theme theme)
	{
		return res.getColor(colourId, theme);
	}

	public static Drawable getDrawable(Resources res, int id, Resources.Theme theme)
	{
		return res.getDrawable(id, theme);
	}
}
