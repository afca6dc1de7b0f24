/*
 * Lays out a scene and draws an optional grid behind its children and an optional frame over them.
 * The grid is centred: the cell size sets the step, and the leftover width and height are split
 * into margins. snapX, snapY, snapWidth and snapHeight use these margins to round positions onto
 * the same lines that onDraw paints. After every layout pass the registered callback runs, so it
 * sees the children's new positions.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// a scene's container: an optional frame around it, an optional grid that positions snap to,
// and a callback run after each layout
public class MyRelativeLayout extends RelativeLayout
{
	private final Paint framePaint = new Paint();
	private final Paint gridPaint = new Paint();
	private boolean frameSet;
	private FrameStyle frameStyle = FrameStyle.Line;
	private int gridCellSize;
	private Runnable onLayoutCallback;

	public MyRelativeLayout(Context context)
	{
		super(context);
		init();
	}

	public MyRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Layouts skip onDraw by default; without this the grid would never be drawn.
		setWillNotDraw(false);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.BLACK);
		framePaint.setStrokeWidth(1);
		gridPaint.setColor(0x30808080);
	}

	public void setFrame(boolean on)
	{
		frameSet = on;
		invalidate();
	}

	public boolean isFrameSet()
	{
		return frameSet;
	}

	public void setFrameColour(int colour)
	{
		// Colour and width take effect at the next redraw, because unlike setFrame these setters
		// don't call invalidate.
		framePaint.setColor(colour);
	}

	public void setFrameStyle(FrameStyle style)
	{
		frameStyle = style;
	}

	public void setFrameWidth(int width)
	{
		framePaint.setStrokeWidth(width);
	}

	public void setOnLayoutCallback(Runnable callback)
	{
		onLayoutCallback = callback;
	}

	// 0: no grid
	public void setGridCellSize(int size)
	{
		gridCellSize = size;
		invalidate();
	}

	public int getGridStep()
	{
		// With no grid the step is 1, so snapped sizes are still at least one pixel.
		return gridCellSize > 0 ? gridCellSize : 1;
	}

	// the grid is centred: what is left over at each side
	public int getMarginX()
	{
		// Example: with width 105 and cell 20, 105 % 20 = 5, so the margin is 2 and lines fall at
		// 2, 22, 42 and so on.
		return gridCellSize > 0 ? (getWidth() % gridCellSize) / 2 : 0;
	}

	public int getMarginY()
	{
		return gridCellSize > 0 ? (getHeight() % gridCellSize) / 2 : 0;
	}

	// the nearest grid line
	public int snapX(int x)
	{
		return snap(x, getMarginX());
	}

	public int snapY(int y)
	{
		return snap(y, getMarginY());
	}

	// a width from a left edge, so that the right edge is on the grid
	public int snapWidth(int left, int width)
	{
		// Snaps both edges and takes the difference, never less than one step. Example: cell 20,
		// margin 0, left 13, width 30 gives snapX(43)=40 and snapX(13)=20, so the width is 20.
		return Math.max(getGridStep(), snapX(left + width) - snapX(left));
	}

	public int snapHeight(int top, int height)
	{
		return Math.max(getGridStep(), snapY(top + height) - snapY(top));
	}

	private int snap(int v, int margin)
	{
		if (gridCellSize <= 0)
			return v;
		// Rounds the offset from the margin to whole cells. Example: margin 2, cell 20, v 33 gives
		// 31/20=1.55, which rounds to 2, so the result is 2+40=42.
		return margin + Math.round((v - margin) / (float) gridCellSize) * gridCellSize;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (onLayoutCallback != null)
			onLayoutCallback.run();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (gridCellSize > 0)
		{
			// Lines run from the margin up to the far edge inclusive, so the last line can sit
			// exactly on the edge.
			for (int x = getMarginX(); x <= getWidth(); x += gridCellSize)
				canvas.drawLine(x, 0, x, getHeight(), gridPaint);
			for (int y = getMarginY(); y <= getHeight(); y += gridCellSize)
				canvas.drawLine(0, y, getWidth(), y, gridPaint);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// Drawn after the children so the frame sits above them; other frame styles draw nothing
		// here.
		if (frameSet && frameStyle == FrameStyle.Line)
		{
			// A stroke is centred on its path, so insetting by half its width keeps the whole
			// frame inside the view.
			float half = framePaint.getStrokeWidth() / 2;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, framePaint);
		}
	}
}
