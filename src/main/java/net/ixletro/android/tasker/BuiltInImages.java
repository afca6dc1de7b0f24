/*
 * Lists the drawable names that an image arg can pick from.
 */
package net.ixletro.android.tasker;

/**
 * The images the app carries, by the names an image arg can take.
 */
public class BuiltInImages
{
	private static final String[] names = {"cust_notification", "cust_warning", "ic_coffee", "ic_dir",
		"ic_icon", "ic_pin", "ic_place", "ic_test_task", "ic_timer", "ic_trash", "ic_visible"};

	public static String[] getNames()
	{
		// A copy, so callers can't alter the shared list.
		return names.clone();
	}
}
