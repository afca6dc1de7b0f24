package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

/**
 * An image element: an image (arg 1) drawn at an alpha (arg 2, 0-255) and tinted with a colour
 * (arg 3; a one-character value means none).
 */
public class ImageElement extends ElementData implements ImageHolder
{
	public ImageElement(BundleReader r)
	{
		super(r);
	}

	public float getAlpha()
	{
		return getInt(2) / 255f;
	}

	// the alpha the editor shows the image at: the element's, on the theme's background
	public float getAlpha(Context context)
	{
		return getAlpha();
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
		if (getDisplay() != null) {
			((ImageView) getDisplay()).setImageAlpha(getInt(2));
			String tint = getString(3);
			if (tint.length() > 1)
				((ImageView) getDisplay()).setColorFilter(parseColour(tint), PorterDuff.Mode.MULTIPLY);
		}
		super.refresh();
	}
}
