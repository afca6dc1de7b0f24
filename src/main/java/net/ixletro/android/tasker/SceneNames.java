/*
 * Tells built-in scene names from the user's and picks the name to display. A built-in name's
 * position in BUILT_IN is added to LABEL_ID to find its string, so the order of BUILT_IN fixes
 * which label each name gets.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * The scenes the app brings (a menu, a popup, a text dialog) and the names scenes are shown by: a
 * built-in scene shows a hidden label, any other its own name.
 */
public class SceneNames
{
	static final String[] BUILT_IN = {"Menu", "Popup", "Text Dialog"};
	private static final int LABEL_ID = 1900;

	public static boolean isBuiltIn(String name)
	{
		return Utils.indexOf(name, BUILT_IN) != -1;
	}

	public static String getDisplayName(Context context, String name)
	{
		int index = Utils.indexOf(name, BUILT_IN);
		// For example, "Popup" is at index 1, so its label is string 1901.
		return index == -1 ? name : StringResources.getString(context, LABEL_ID + index);
	}
}
