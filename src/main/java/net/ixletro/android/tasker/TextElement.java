/*
 * Reads and writes arg 7 as the ordinal of a TextScroll constant.
 */
package net.ixletro.android.tasker;

/**
 * A text element: its text, colour, size and font, and how text longer than the element is
 * shown (arg 7, a TextScroll).
 */
public class TextElement extends ElementData
{
	public TextElement(BundleReader r)
	{
		super(r);
	}

	public TextScroll getScroll()
	{
		// A stored value outside the enum's range throws ArrayIndexOutOfBoundsException.
		return TextScroll.values()[getInt(7)];
	}

	public void setScroll(TextScroll scroll)
	{
		setArg(7, scroll.ordinal());
	}
}
