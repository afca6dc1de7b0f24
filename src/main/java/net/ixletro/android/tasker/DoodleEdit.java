/*
 * Lets the user redraw a doodle element's picture by finger and hands the edited element back. The
 * element travels as a packed bundle under "doodle" in the launching intent, in saved state and in
 * the result. onCreate unpacks it and, when its image is a file, loads that file as DrawView's
 * starting picture. Back renders the view into a bitmap, writes a new PNG file, points arg 1 at it
 * and sets the result. If writing fails, no result is set and the activity still closes.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a doodle element's picture with the finger, over the picture it had. Back saves it as a
 * PNG file in the app's files, which becomes the element's image (arg 1), and returns the element
 * under "doodle"; the element comes in the same way.
 */
public class DoodleEdit extends MyActivity
{
	private DoodleElement element;
	private DrawView drawView;

	/**
	 * pack(0) is the same form that onCreate reads and onSaveInstanceState writes, so all three
	 * stay interchangeable.
	 */
	public static Intent createIntent(Context context, DoodleElement element)
	{
		return new Intent(context, DoodleEdit.class).putExtra("doodle", element.pack(0).toBundle());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Saved state wins over the intent, so a recreated activity keeps the element it already
		// had rather than the one it was started with.
		Bundle b = savedInstanceState != null ? savedInstanceState.getBundle("doodle") : getIntent().getBundleExtra("doodle");
		element = new DoodleElement(new BundleReader(b));
		drawView = new DrawView(this);
		ArgImage image = element.getImageArg(1);
		// Only a file-backed image becomes the starting picture; any other image leaves a blank
		// canvas. decodeFile gives null for a file it can't read, and onDraw then skips it.
		if (image.isFile())
			drawView.start = BitmapFactory.decodeFile(image.getPath());
		setContentView(drawView);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle("doodle", element.pack(0).toBundle());
	}

	@Override
	public void onBackPressed()
	{
		// The name comes from the current time in milliseconds, so each save gets a new file and
		// never overwrites the earlier picture.
		File file = new File(getFilesDir(), "doodle_" + System.currentTimeMillis() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			drawView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			element.getImageArg(1).setFile(file.getPath());
			setResult(RESULT_OK, new Intent().putExtra("doodle", element.pack(0).toBundle()));
		}
		catch (IOException e) {
			// With no setResult call the caller gets the default RESULT_CANCELED and keeps its
			// element unchanged.
			Logger.error("DoodleEdit", "save: " + e);
		}
		finish();
	}

	/**
	 * The drawing surface: the earlier picture, then the strokes drawn.
	 */
	static class DrawView extends View
	{
		/**
		 * Drawn unscaled at the top-left corner. While null, only the strokes are drawn.
		 */
		Bitmap start = null;
		/**
		 * One Path holds every stroke. Each finger-down starts a new sub-path in it, so earlier
		 * strokes stay.
		 */
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		DrawView(Context context)
		{
			super(context);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(8);
			paint.setColor(Color.BLACK);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			if (start != null)
				canvas.drawBitmap(start, 0, 0, null);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// A finger-down starts a stroke at the touch point. Every other action, moves and the
			// final up alike, extends the stroke with a line to the point.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				path.moveTo(event.getX(), event.getY());
			else
				path.lineTo(event.getX(), event.getY());
			invalidate();
			// Returning true claims the gesture, so the move events that follow keep coming to
			// this view.
			return true;
		}

		Bitmap getBitmap()
		{
			// Sizes are kept at least 1 because createBitmap rejects a zero size, which happens
			// before the first layout. draw then runs onDraw, rendering the picture and strokes
			// into the bitmap.
			Bitmap b = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
			draw(new Canvas(b));
			return b;
		}
	}
}
