/*
 * Constant order is the stored value and the spinner position; do not reorder.
 */
package net.ixletro.android.tasker;

// how a text element shows text longer than it, by position in its spinner
public enum TextScroll
{
	None, Scroll, Marquee
}
