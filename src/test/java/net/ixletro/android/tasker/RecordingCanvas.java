/*
 * records draw calls so tests can check geometry and labels without reading pixels. Only bitmaps
 * drawn with a destination Rect and plain String texts are recorded, and other overloads draw as
 * normal.
 */
package net.ixletro.android.tasker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

// a canvas that remembers where bitmaps and texts were drawn
class RecordingCanvas extends Canvas
{
	final List<Rect> bitmapRects = new ArrayList<>();
	final List<String> texts = new ArrayList<>();

	RecordingCanvas(int width, int height)
	{
		// a real bitmap of the given size backs the canvas, so calls that are not overridden still
		// have somewhere to draw.
		super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint)
	{
		// the rectangle is copied because the caller may reuse and change the same Rect after the
		// call.
		bitmapRects.add(new Rect(dst));
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint)
	{
		texts.add(text);
	}
}
