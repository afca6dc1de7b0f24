package net.ixletro.android.tasker;

/**
 * An element showing an image (arg 1) at an alpha of its own (arg 2), as the element editor draws
 * its image arg.
 */
public interface ImageHolder extends ArgDrawable
{
	// 0 (see-through) to 1 (solid)
	float getAlpha();
}
