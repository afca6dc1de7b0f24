/*
 * Caps a shape's border at half its smaller side and never below zero; 30 by 50 gives 15.
 */
package net.ixletro.android.tasker;

/**
 * Ranges of element args that depend on the element's size.
 */
public class RangeUtil
{
	// the largest border a shape of the size can have: half its smaller side
	public static int maxBorder(int width, int height)
	{
		return Math.max(0, Math.min(width, height) / 2);
	}
}
