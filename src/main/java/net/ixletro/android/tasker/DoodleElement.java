/*
 * Adds alpha handling to ElementData and uses an ImageView as its display. refresh pushes the
 * alpha into the view before the base refresh places it.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A doodle element: a drawing made in DoodleEdit, kept as an image file (arg 1), drawn at an
 * alpha (arg 2, 0-255).
 */
public class DoodleElement extends ElementData implements ImageHolder
{
	public DoodleElement(BundleReader r)
	{
		super(r);
	}

	public float getAlpha()
	{
		// Turns the stored 0-255 value into 0-1. For example, 255 gives 1.0 and 51 gives 0.2.
		return getInt(2) / 255f;
	}

	public void setAlpha(int alpha)
	{
		setArg(2, alpha);
	}

	@Override
	View makeView(Context context)
	{
		return new ImageView(context);
	}

	@Override
	void refresh()
	{
		// The display is an ImageView, as makeView gives, whenever one is attached.
		if (getDisplay() != null)
			((ImageView) getDisplay()).setImageAlpha(getInt(2));
		super.refresh();
	}
}
