/*
 * Reads colours and resource ids from the current theme through obtainStyledAttributes and
 * resolveAttribute, and picks the app theme and the icon variants from the saved theme index. The
 * index comes from the "theme" preference and is clamped by themeIndex before it indexes the
 * parallel theme arrays. The brightness of a colour decides whether an icon needs a background and
 * whether the theme can take one.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

// the theme's attributes (res/values/styles.xml): colours, icons and the theme the user chose
public class AttrUtil
{
	// the themes offered in the settings (pref "theme"), with their names
	private static final int[] THEMES = { R.style.AppTheme };
	/**
	 * THEMES, THEME_NAMES and THEME_SUFFIXES are parallel: entry i of each describes the same
	 * theme, so they must grow together.
	 */
	private static final int[] THEME_NAMES = { R.string.theme_light };
	private static final String[] THEME_SUFFIXES = { "light" };

	public static int getColour(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// Black when the attribute has no colour; the TypedArray is recycled because it is pooled.
		int colour = a.getColor(0, Color.BLACK);
		a.recycle();
		return colour;
	}

	// the resource (drawable, colour...) the attribute points at; 0 when the theme has none
	public static int getResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs true follows references, so resourceId names the final resource.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	public static Drawable getDrawable(Context context, int attr)
	{
		return context.getDrawable(getResourceId(context, attr));
	}

	// a near-white icon colour disappears on a light background
	public static boolean needsBackground(int colour)
	{
		return brightness(colour) > 0.9f;
	}

	// the theme's background is light, so a coloured one can be put behind an icon
	public static boolean allowsBackground(Context context)
	{
		return brightness(getDefaultBackground(context)) > 0.5f;
	}

	public static int getDefaultBackground(Context context)
	{
		return getColour(context, android.R.attr.colorBackground);
	}

	// colour resource of the settings' dividers
	public static int dividerColorAttr(Context context)
	{
		return getResourceId(context, R.attr.colourHeader);
	}

	public static String[] getThemeNames(Context context)
	{
		String[] names = new String[THEME_NAMES.length];
		for (int i = 0; i < names.length; i++)
			names[i] = context.getString(THEME_NAMES[i]);
		return names;
	}

	public static void applyTheme(Activity activity)
	{
		activity.setTheme(THEMES[themeIndex(activity)]);
	}

	// the drawable name of the chosen theme's variant of an icon, where there is one
	public static String resolveIcon(Context context, String iconName)
	{
		// For example, with theme 0 ic_timer becomes ic_timer_light if such a drawable exists, and
		// stays ic_timer otherwise.
		String variant = iconName + "_" + THEME_SUFFIXES[themeIndex(context)];
		if (context.getResources().getIdentifier(variant, "drawable", context.getPackageName()) != 0)
			return variant;
		return iconName;
	}

	private static int themeIndex(Context context)
	{
		int i = Utils.getPrefs(context).getInt("theme", 0);
		// An out-of-range stored index, such as 3 with one theme, falls back to 0.
		return i >= 0 && i < THEMES.length ? i : 0;
	}

	private static float brightness(int colour)
	{
		// Weighted luma in 0..1: white gives 1.0 and pure red 0.299, so needsBackground is true
		// only for very pale colours.
		return (0.299f * Color.red(colour) + 0.587f * Color.green(colour) + 0.114f * Color.blue(colour)) / 255f;
	}
}
