/*
 * The properties element of a scene, read from a bundle and held as numbered args by ElementData.
 * Its helpers turn the stored settings into what a shown scene needs: the display mode, the
 * activity's requested orientation, the title bar's icon and menu, the colour and the grid size.
 */
package net.ixletro.android.tasker;

import android.content.pm.ActivityInfo;

/**
 * A scene's properties, edited as an element (type PROPERTIES): arg 1 how it shows (0 overlay, 1
 * activity), 2 its background colour, 3 its background image, 4 its orientation (0 as the
 * device, 1 portrait, 2 landscape), 5 the editor's grid size, 6 whether the title bar shows an
 * icon and 7 the title bar's menu items (comma separated). Its events (Key, IconClick,
 * ItemSelected) happen only while it shows as an activity.
 */
public class TaskArgs extends ElementData
{
	public TaskArgs(BundleReader r)
	{
		super(r);
	}

	// the setting of arg 4 as an activity's requested orientation
	public static int toRequestedOrientation(int setting)
	{
		// Any setting other than 1 or 2, including 0, gives the unspecified orientation, so the
		// device decides.
		return setting == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			: setting == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}

	// the args that depend on the display mode (arg 1)
	public static int[] getDisplayDependentArgs()
	{
		// A new array is made on each call, so a caller may change it freely; it lists the same
		// args that isActivityArg accepts.
		return new int[] { 6, 7 };
	}

	// an arg that matters only when the scene shows as an activity
	public static boolean isActivityArg(int i)
	{
		return i == 6 || i == 7;
	}

	public void setDisplayMode(int mode)
	{
		setArg(1, mode);
	}

	public boolean isActivity()
	{
		// Only mode 1 counts as an activity; 0, or any other stored value, reads as an overlay.
		return getInt(1) == 1;
	}

	public boolean isOverlay()
	{
		return !isActivity();
	}

	public boolean showsTitleIcon()
	{
		return getBoolArg(6).isOn();
	}

	public String getMenuItems()
	{
		return getString(7);
	}

	public int getBackgroundColour()
	{
		// The colour is stored as text in arg 2 and turned into an int on each call.
		return parseColour(getString(2));
	}

	public int getOrientationSetting()
	{
		return getInt(4);
	}

	public int getGridSize()
	{
		return getInt(5);
	}
}
