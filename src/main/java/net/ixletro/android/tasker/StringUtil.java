/*
 * Treats a null sequence like an empty one when testing for text.
 */
package net.ixletro.android.tasker;

// text helpers
public class StringUtil
{
	public static boolean isEmpty(CharSequence s)
	{
		return s == null || s.length() == 0;
	}
}
