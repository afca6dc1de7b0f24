/*
 * Frame drawing styles for MyRelativeLayout; only a line style exists.
 */
package net.ixletro.android.tasker;

/**
 * How MyRelativeLayout draws its frame.
 */
public enum FrameStyle
{
	Line
}
