/*
 * Draws a bitmap icon on top of a normal Button's drawing, positioned by a BitmapPosition inside
 * the view's padding plus an inner margin. When the button has text, the icon's area is halved on
 * its side, so the icon and the label share the button. The icon is fitted to that area with its
 * aspect ratio kept and then shrunk by iconScale. Static helpers map positions to Gravity codes,
 * to their labels and to the opposite position.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class MyButton extends Button
{
	// button that also draws an icon, which can be shown mixed with text label, in a variety of positions

	private static final int[] labelIds =
		{ 1921, 1563, 390, 1334, 92, 696, 1974, 2024, 1369 };	

	/**
	 * Indexed by BitmapPosition ordinal in getPositionCode, so the order must match the enum's
	 * declaration order; it has nine entries, as labelIds does.
	 */
	private static final int[] positionCodes =
	{ 
		Gravity.CENTER, Gravity.CENTER_HORIZONTAL|Gravity.TOP, Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM,
		Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.RIGHT|Gravity.CENTER_VERTICAL,
		Gravity.LEFT|Gravity.TOP, Gravity.RIGHT|Gravity.TOP, Gravity.LEFT|Gravity.BOTTOM, Gravity.RIGHT|Gravity.BOTTOM
	};	

	private Bitmap icon = null;
	private BitmapPosition bitmapPos;
	/**
	 * Inner margin in pixels, added inside the view's own padding on each side.
	 */
	int paddingX = 5, paddingY = 5;
	/**
	 * The fitted icon is drawn at 75% of the largest size that fits.
	 */
	float iconScale = (float) 0.75;
	private Paint paint;


	public MyButton(Context context) 
	{
		super(context);
		init();
	}
	
	public MyButton(Context context, AttributeSet attrs)
	{
    	super(context, attrs);
		init();
	}
	
	private void init()
	{		
		bitmapPos = BitmapPosition.Centre;

		// FILTER_BITMAP_FLAG smooths the bitmap when it is scaled to the target rectangle.
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    }

	public static int getPositionCode(BitmapPosition bp)
    {
		return positionCodes [bp.ordinal()];
	}

	public static String[] getLabels(Resources res)
	{
		return StringResources.getStrings(res, labelIds);
	}

    public static BitmapPosition getOppositePosition(BitmapPosition bitmapPos)
    {
        BitmapPosition opposite;

        switch (bitmapPos)
        {
            case Left:
                opposite = BitmapPosition.Right;
                break;
            case Right:
                opposite = BitmapPosition.Left;
                break;
            case Top:
                opposite = BitmapPosition.Bottom;
                break;
            case Bottom:
                opposite = BitmapPosition.Top;
                break;
            case TopLeft:
                opposite = BitmapPosition.BottomRight;
                break;
            case TopRight:
                opposite = BitmapPosition.BottomLeft;
                break;
            case BottomLeft:
                opposite = BitmapPosition.TopRight;
                break;
            case BottomRight:
                opposite = BitmapPosition.TopLeft;
                break;
            // Centre maps to itself.
            default:
                opposite = BitmapPosition.Centre;
                break;
        }
        return opposite;
    }


	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (icon != null)
		{
			// draws bitmap inside view area that might be padded
			// draws bitmap according to position directive and setup
		
			Rect bmpRect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
			Rect canvasRect = new Rect();

			int pl = getPaddingLeft(),
				pr = getPaddingRight(),
				pt = getPaddingTop(),
				pb = getPaddingBottom();

			int left = paddingX + pl,
				top = paddingY + pt;

			// Example: a 120 px wide view with paddings of 10 left and right and paddingX 5 leaves
			// 120 - 10 - 20 = 90 px.
			int awidth = getWidth() - paddingX*2 - (pl+pr);
			int aheight = getHeight() - paddingY*2 - (pt+pb);
			float rel = (float) icon.getWidth() / (float) icon.getHeight();

			boolean hasText = !TextUtils.isEmpty(getText());

			// Top and Bottom halve the height, Centre keeps the whole area, and every other
			// position halves the width.
			if (hasText)
			{
				// if any text, shink available area
				if (bitmapPos==BitmapPosition.Top || bitmapPos==BitmapPosition.Bottom)
					aheight /= 2;
				else
					if (bitmapPos!=BitmapPosition.Centre)
						awidth /= 2;
			}
		
			int midx = left + awidth / 2,
				midy = top + aheight / 2;

			int biw, bih; // bitmapscaledwidth, and height
			float wfactor = (float) awidth / (float) icon.getWidth();
			// The smaller of the two scale factors decides the size. For an area of 100x40 and a
			// 20x20 icon, the factors are 5 and 2, so bih = 0.75 * 40 = 30 and biw = 30 * 1.0 =
			// 30.
			if ((float) aheight / (float) icon.getHeight() < wfactor)
			{
				bih = (int) (iconScale * (float) aheight);
				biw = (int) ((float) bih * rel);
			}
			else
			{
				biw = (int) (iconScale * (float) awidth);
				bih = (int) ((float) biw / rel);
			}

			// Corner positions are handled like Left and Right: the icon is centred vertically and
			// placed against the left or right side.
			if (bitmapPos==BitmapPosition.Centre)
			{
				canvasRect.top = midy - bih / 2;
				left = midx - biw / 2;		
			}
			else if (bitmapPos==BitmapPosition.Top || bitmapPos==BitmapPosition.Bottom)
			{
				// Bottom is measured up from the full view height, not from the halved area.
				canvasRect.top = (bitmapPos == BitmapPosition.Top) ? top : getHeight() - paddingY - pb - bih;
				left = midx - biw / 2;		
			}
			else
			{
				canvasRect.top = midy - bih / 2;
				left = (bitmapPos==BitmapPosition.Left || bitmapPos==BitmapPosition.TopLeft || bitmapPos==BitmapPosition.BottomLeft) ? left : getWidth() - paddingX - pr - biw;
			}

			canvasRect.left = left;
			canvasRect.bottom = canvasRect.top + bih;
			canvasRect.right = canvasRect.left + biw;

			canvas.drawBitmap(icon, bmpRect, canvasRect, paint);
		}
	}	


	public void setIcon(Bitmap icon)
	{
		this.icon = icon;
	}
	
	public void setBitmapPos(BitmapPosition bp)
	{
		bitmapPos = bp;
	}

}
