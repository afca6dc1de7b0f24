/*
 * A SeekBar that recentres its thumb vertically and optionally scales it on each draw, and that
 * can print the minimum, maximum and current values as text along its bottom. Displayed values are
 * offset by minValue, while the SeekBar itself still works from 0 to getMax(). A vertical
 * orientation is shown by rotating the whole view.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar
{
	// seek bar with optional value indicators, orientation and thumb scaling

	private static final int[] labelIds =
		{ 97, 587, 455 };

	private boolean showValues = false;
	private SeekBarOrientation orientation = SeekBarOrientation.Horizontal;
	private Drawable thumb = null;
	/**
	 * Added to progress and max for display only.
	 */
	private int minValue = 0;
	private int indicatorTextSize = 16;
	private int indicatorMargin = 4;
	private double scale = 1;
	/**
	 * The thumb bounds from the first scaled draw, used as the base so that the scale is applied
	 * to the original size each time.
	 */
	private Rect originalBounds = null;

	public MySeekBar(Context context)
	{
		super(context);
	}

	public static String[] getLabels(Resources res)
	{
		return StringResources.getStrings(res, labelIds);
	}


	@Override
	public void onDraw(Canvas canvas)
	{
		if (thumb != null)
		{
			// The thumb is recentred vertically on every draw. Vertical orientations keep its
			// height too, since the whole view is rotated.
			Rect bounds = thumb.getBounds();
			int h = getHeight();
			int extent = bounds.height();
			bounds.top = h/2 - extent/2;
			bounds.bottom = bounds.top + extent;

			if (scale != 1)
			{
				if (originalBounds == null) originalBounds = new Rect(bounds);

				int width = (int) (scale * originalBounds.width());
				// Growth is measured against the current width, so repeated draws do not compound
				// it. For example, with an original width of 20 and a scale of 1.5, a 20 px thumb
				// grows by 5 on each side, and on later draws, while it stays 30 px wide, extra is
				// 0.
				int extra = (width - bounds.width()) / 2;

				bounds.left -= extra;
				bounds.right += extra;

				int height = (int) (scale * originalBounds.height());
				extra = (height - bounds.height()) / 2;

				bounds.top -= extra;
				bounds.bottom += extra;
			}

			thumb.setBounds(bounds);
		}

		super.onDraw(canvas);

		if (showValues)
		{
			Paint paint = new Paint();
			paint.setTextSize(indicatorTextSize);

			int h = getHeight();
			int w = getWidth();

			// The text baseline sits one text size above the bottom of the view.
			int textY = h - indicatorTextSize;
			int m = indicatorMargin;

			// left
			String s = String.valueOf(minValue);
			int minTextWidth = Utils.getTextWidth(s, paint);
			int minX = m;

			// right
			s = String.valueOf(getMax() + minValue);
			int maxTextWidth = Utils.getTextWidth(s, paint);
			int maxX = w - maxTextWidth - indicatorMargin;

			// current position

			s = String.valueOf(getProgress() + minValue);
			// The value text ends at the thumb's relative x and is clamped between minX and maxX.
			// For example, with w = 200, max 100, progress 50 and a 16 px value text, valueX = 100
			// - 16 = 84.
			float progX = ((float) getProgress() / (float) getMax()) * w;
			int valueTextWidth = Utils.getTextWidth(s, paint);

			float valueX = progX - valueTextWidth;
			if (valueX < minX) valueX = minX;
			else if (valueX > maxX) valueX = maxX;

			paint.setColor(ColorSource.getTextColor(getContext()));
			// The min label is drawn only when the value text starts past it, and the max label
			// only when the value text ends before maxX, so the labels do not overlap.
			if (valueX > minTextWidth + m)
			{
				s = String.valueOf(minValue);
				canvas.drawText(s, minX, textY, paint);
			}
			if (valueX < maxX - valueTextWidth)
			{
				s = String.valueOf(getMax() + minValue);
				canvas.drawText(s, maxX, textY, paint);
			}
			s = String.valueOf(getProgress() + minValue);
			canvas.drawText(s, valueX, textY, paint);
		}
	}

	public void setIndicatorTextSize(int ts)
	{
		indicatorTextSize = ts;
	}


	public void setMyMin(int minValue)
	{
		this.minValue = minValue;
	}

	public void setOrientation(SeekBarOrientation orientation)
	{
		this.orientation = orientation;

		// Rotates the whole view. Any other SeekBarOrientation value leaves the rotation unchanged.
		switch (orientation)
		{
			case Horizontal: setRotation(0); break;
			case VLeft: setRotation(-90); break;
			case VRight: setRotation(90); break;
            default: break;
		}
	}

	public void setScale(double scale)
	{
		this.scale = scale;
	}

	public void setShowValues(boolean showValues)
	{
		this.showValues = showValues;
	}

	/**
	 * A reference is kept so that onDraw can move and resize the same drawable that the SeekBar
	 * draws.
	 */
	public void setThumb(Drawable thumb)
	{
		this.thumb = thumb;
		super.setThumb(thumb);
	}
}
