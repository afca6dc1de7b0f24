/*
 * Holds the starting position for the theme setting.
 */
package net.ixletro.android.tasker;

// the theme the "theme" setting starts at (a position in AttrUtil.getThemeNames)
public class ThemeDefaults
{
	public static final int DEFAULT_THEME = 0;
}
